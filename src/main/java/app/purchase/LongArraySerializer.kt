/*
 * Serializes LongArray with kotlinx.serialization on top of a shared primitive-array base.
 * Encoding writes each of the first size longs at its own index. Decoding appends each long it
 * reads to a LongArrayBuilder seeded from an existing array, and empty supplies a zero-length
 * array.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

internal object LongArraySerializer : PrimitiveArraySerializer<Long, LongArray, LongArrayBuilder>(Long.serializer()), KSerializer<LongArray> {
    override fun LongArray.collectionSize(): Int = size
    override fun LongArray.toBuilder(): LongArrayBuilder = LongArrayBuilder(this)
    override fun empty(): LongArray = LongArray(0)
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: LongArrayBuilder, checkIndex: Boolean) {
        // The value is appended in read order, and index is used only to fetch it.
        builder.append(decoder.decodeLongElement(descriptor, index))
    }
    override fun writeContent(encoder: CompositeEncoder, content: LongArray, size: Int) {
        // Only indices below size are written, so any later entries are skipped.
        for (i in 0 until size) encoder.encodeLongElement(descriptor, i, content[i])
    }
}
