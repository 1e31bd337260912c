/*
 * Base type of the scrollbar's section markers. Each has a ScrollSection, a label and a stable id.
 * Ordering compares only the section's enum ordinal.
 */
package dralalio.launcher.scrollbar

/**
 * A scrollbar section entry (letter, favourites star, suggestions...). Items of the list carry one,
 * and lists sort first by it: by [section] order, then as the subclass decides.
 */
abstract class ScrollItem(val section: ScrollSection) : Comparable<ScrollItem> {
    abstract val label: CharSequence
    abstract val stableId: Long

    fun getSectionType(): ScrollSection = section

    /**
     * Example: two items of the same section compare as 0, so ordering inside a section needs a
     * subclass override; enum ordinals are small, so the subtraction cannot overflow.
     */
    override fun compareTo(other: ScrollItem): Int = section.ordinal - other.section.ordinal

    /**
     * All items of one section share a hash; equality stays identity unless a subclass overrides
     * equals.
     */
    override fun hashCode(): Int = section.hashCode()

    companion object {
        /** The entry of items outside any section. */
        val default: ScrollItem = EmptyItem()

        // Always the same shared instance.
        fun create(): ScrollItem = default
    }
}
