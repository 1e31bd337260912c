/*
 * Each id is a kind shifted into the high 32 bits ORed with a low value, so kinds never collide.
 */
package app.purchase

import java.util.concurrent.atomic.AtomicLong

/**
 * Stable ids of list rows. The high 32 bits hold a kind (as in [Anchor.itemId]: 0 app, 1 widget,
 * 2 shortcut, 8 scrollbar entries, 16 generated), the low bits the id within that kind.
 */
object Ids {
    private val next = AtomicLong(1)

    /**
     * The first call returns (16 shl 32) or 1 = 68719476737; AtomicLong gives concurrent callers
     * distinct values.
     */
    fun nextId(): Long = (16L shl 32) or next.getAndIncrement()

    /**
     * Offsets by 0x100, e.g. 'A' (65) gives low bits 0x141, clear of section ordinals below 256.
     */
    fun forCharacter(c: Char): Long = (8L shl 32) or (0x100L + c.code)

    /** The row id of a scrollbar section's entry. */
    fun forSection(section: dralalio.launcher.scrollbar.ScrollSection): Long = (8L shl 32) or section.ordinal.toLong()

    /** The row id of a picker's description row, one per kind. */
    internal fun descriptionId(kind: CategoryDescriptionItem.DescriptionKind): Long = (14L shl 32) or kind.ordinal.toLong()
}
/** Row ids of the items wrapped by a [SectionedItem]: the item itself, or its section header. */
object SectionFactory {
    private const val HEADER = 1L shl 48

    fun itemFor(item: Item): Long = item.itemId

    /**
     * Sets bit 48, so a header's id differs from its item's id.
     */
    fun headerFor(item: Item): Long = item.itemId or HEADER
}
