/*
 * Declares a byte sink that is also a WritableByteChannel, with writes for raw bytes, byte and
 * string ranges, fixed-width and variable-length integers, strings and okio byte strings. Each
 * write returns the encoder, so several writes can be chained in one expression.
 */
package app.purchase

import java.nio.channels.WritableByteChannel
import okio.Buffer as SourceBuffer
import okio.ByteString as SerialValue
import okio.Source as Measurable

interface BinaryEncoder : Sink, WritableByteChannel {
    fun writeBytes(bytes: ByteArray): BinaryEncoder

    fun writeByteRange(bytes: ByteArray, start: Int, end: Int): BinaryEncoder

    fun writeShort(value: Int): BinaryEncoder

    fun writeLong(value: Long): BinaryEncoder

    fun writeInt(value: Int): BinaryEncoder

    fun writeByte(value: Int): BinaryEncoder

    fun beginStructure(): SourceBuffer

    fun writeStringRange(value: String, start: Int, end: Int): BinaryEncoder

    override fun flush()

    fun writeString(value: String): BinaryEncoder

    fun writeNull(): BinaryEncoder

    fun writeEmpty(): BinaryEncoder

    fun writeVarLong(value: Long): BinaryEncoder

    fun measure(measurable: Measurable): Long

    fun encodeValue(value: SerialValue): BinaryEncoder
}
