/*
 * Reuses one DeflaterWriter and one GzipSource for each message: the buffer is compressed in
 * place, inflated in place and must read back as the original text.
 */
package app.purchase

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

/** What DeflaterWriter compresses (sync flush, trailer cut), GzipSource inflates back, message after message. */
class DeflateRoundTripTest {
    @Test
    fun messagesSurviveDeflateAndInflate() {
        val writer = DeflaterWriter(false)
        val reader = GzipSource(false)
        for (text in listOf("Hello, hello, hello world", "second message, hello again")) {
            val buffer = Buffer().writeUtf8(text)
            writer.writeEntry(buffer)
            reader.inflate(buffer)
            assertEquals(text, buffer.readUtf8())
        }
    }
}
