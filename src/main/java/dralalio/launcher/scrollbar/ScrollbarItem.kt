/*
 * Collects a list's rows and the row positions where scrollbar sections start. Callers interleave
 * addSection and addItem. A section records the current row count, so it must be added just before
 * its first row. entriesOf derives the same kind of entries from rows that already exist.
 */
package dralalio.launcher.scrollbar

import app.purchase.BaseItem
import dralalio.launcher.core.LauncherContext

/**
 * Builds a list's rows together with its scrollbar sections: each [addSection] opens a section at the
 * next row, so the scrollbar can jump to it. [Entry] is one section of the scrollbar: where it starts.
 */
class ScrollbarItem(private val host: LauncherContext, capacity: Int) {
    private val items = ArrayList<BaseItem>(capacity)
    private val decorations = ArrayList<Entry>()

    fun addSection(section: ScrollItem) {
        // Example: after three addItem calls, addSection records position 3, the index of the next
        // row added.
        decorations.add(Entry(section, items.size))
    }

    fun addItem(item: BaseItem) {
        items.add(item)
    }

    fun getItems(): List<BaseItem> = items

    fun getDecorations(): List<Entry> = decorations

    /** A section of the scrollbar: its letter or icon, and the list position it starts at. */
    class Entry(val section: ScrollItem, val position: Int, val isScrollTop: Boolean = false) {
        val scrollItem: ScrollItem get() = section

        /**
         * hashCode leaves out isScrollTop, which keeps equal entries hashing alike.
         */
        override fun equals(other: Any?) = other is Entry && other.section == section && other.position == position && other.isScrollTop == isScrollTop
        override fun hashCode() = section.hashCode() * 31 + position
    }

    companion object {
        /**
         * The sections of rows already built: each section (a row's letter or icon, rows outside any
         * section skipped) starts at the first row that carries it.
         */
        fun entriesOf(rows: List<BaseItem>): List<Entry> {
            val seen = HashSet<ScrollItem>()
            val entries = ArrayList<Entry>()
            for ((position, row) in rows.withIndex()) {
                val section = row.getScrollItem()
                // seen.add returns false for a section already met, so only its first row opens an
                // entry: rows in sections A, A, B give entries at 0 and 2. Which sections count as
                // the same depends on the ScrollItem subclass's equality.
                if (section.section == ScrollSection.NONE || !seen.add(section)) continue
                entries.add(Entry(section, position))
            }
            return entries
        }
    }
}

/** A page's scrollbar sections before it has built any. */
fun newDecorationList(): List<ScrollbarItem.Entry> = ArrayList()
