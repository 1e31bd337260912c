/*
 * Compresses a buffer in place with raw deflate. Each writeEntry deflates and flushes the buffer's
 * bytes, then either trims a four-byte footer or appends a zero byte. It moves the result back
 * into the same buffer. The Deflater's state carries over between entries unless the nowrap flag
 * makes each call reset it.
 */
package app.purchase

import okio.Buffer
import okio.ByteString
import okio.DeflaterSink
import java.io.Closeable
import java.util.zip.Deflater

internal class DeflaterWriter(
    private val nowrap: Boolean
) : Closeable {
    private val deflatedBuffer: Buffer = Buffer()
    private val deflater: Deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    private val deflaterSink: DeflaterSink = DeflaterSink(deflatedBuffer, deflater)

    override fun close() {
        deflaterSink.close()
    }

    fun writeEntry(byteString: Buffer) {
        // This holds because each call drains deflatedBuffer into the caller's buffer at the end.
        require(deflatedBuffer.size == 0L)
        if (nowrap) {
            deflater.reset()
        }
        deflaterSink.write(byteString, byteString.size)
        deflaterSink.flush()
        if (deflatedBuffer.endsWith(accentColor)) {
            // This drops the matched footer's four bytes, so 20 deflated bytes become 16.
            val trimmedSize = deflatedBuffer.size - 4
            deflatedBuffer.readAndWriteUnsafe().use { cursor ->
                cursor.resizeBuffer(trimmedSize)
            }
        } else {
            deflatedBuffer.writeByte(0)
        }
        byteString.write(deflatedBuffer, deflatedBuffer.size)
    }

    private fun Buffer.endsWith(footer: ByteString): Boolean {
        return rangeEquals(size - footer.size, footer)
    }
}
