/*
 * Hands out counter ids from next() and fixed per-item ids from idOf.
 */
package app.purchase

import java.util.concurrent.atomic.AtomicLong

/** Hands out list ids that are never repeated in this process, and one fixed id per item. */
object StableIds {
    /**
     * Bit 49 set. For example, idOf for item id 5 is 5 or 2^49, which the counter reaches only
     * after 2^49 calls.
     */
    private const val ITEM = 2L shl 48

    private val last = AtomicLong()

    fun next(): Long = last.incrementAndGet()

    /** The row id of [item] in a picker, the same each time the list is built. */
    fun idOf(item: Item): Long = item.itemId or ITEM
}
