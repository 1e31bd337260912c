/*
 * Placeholder entry in the NONE section: every EmptyItem equals every other, and all share one
 * fixed stable id.
 */
package dralalio.launcher.scrollbar

class EmptyItem : ScrollItem(ScrollSection.NONE) {
    override val label: CharSequence = "NONE"
    override val stableId: Long = 34359738368L
    override fun equals(other: Any?) = other is EmptyItem
    override fun hashCode() = stableId.hashCode()
}
