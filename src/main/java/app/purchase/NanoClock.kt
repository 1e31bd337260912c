/*
 * A Clock singleton that reads System.nanoTime, a monotonic counter with no fixed origin.
 */
package app.purchase

object NanoClock : Clock() {
    override fun nowNanos(): Long {
        return System.nanoTime()
    }
}
