/*
 * Inflates raw deflate data, with no zlib header as Inflater(true) selects, in place: inflate
 * moves the caller's bytes into an internal buffer and writes the decompressed output back into
 * that same buffer.
 */
package app.purchase

import java.io.Closeable
import java.util.zip.Inflater
import okio.Buffer as SourceBuffer
import okio.InflaterSource

class GzipSource(private val resetOnRead: Boolean) : Closeable {
    private val buffer = SourceBuffer()
    private val inflater = Inflater(true)
    private val source = InflaterSource(buffer, inflater)

    override fun close() {
        source.close()
    }

    fun inflate(sink: SourceBuffer) {
        require(buffer.size == 0L)

        if (resetOnRead) {
            inflater.reset()
        }

        buffer.writeAll(sink)
        buffer.writeInt(65_535)

        val totalIn = buffer.size + inflater.bytesRead
        // totalIn is earlier inflater input plus the bytes now queued, so reading stops once all
        // the queued input, trailer included, is consumed.
        do {
            source.read(sink, Long.MAX_VALUE)
        } while (inflater.bytesRead < totalIn)
    }
}
