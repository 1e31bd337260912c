/*
 * Contract for writing byteCount bytes from an okio Buffer, with flush, close and timeout.
 */
package app.purchase

import java.io.Closeable
import okio.Buffer
import okio.Timeout
import java.io.Flushable

interface Sink : Closeable, Flushable {

	fun write(source: Buffer, byteCount: Long)

	override fun close()

	fun timeout(): Timeout

	override fun flush()

}
