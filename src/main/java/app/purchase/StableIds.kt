package app.purchase

import java.util.concurrent.atomic.AtomicLong

/** Hands out list ids that are never repeated in this process. */
object StableIds {
    private val last = AtomicLong()

    fun next(): Long = last.incrementAndGet()
}
