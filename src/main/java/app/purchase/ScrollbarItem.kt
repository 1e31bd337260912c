/*
 * Binds one scroll item's label into a TextHolder row. Rows compare by their wrapped item, so two
 * rows with equal items count as having unchanged content.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

class ScrollbarItem(core: LauncherContext, val item: ScrollItem) :
    BaseItem(core, 8, item.stableId) {
    override fun bind(holder: ListItem) {
        // Binding to any other holder type throws IllegalArgumentException.
        require(holder is TextHolder)
        (holder as TextHolder).apply {
            textView.text = item.label
            textView.visibility = View.VISIBLE
        }
    }

    override fun isContentSame(prev: BaseItem): Boolean {
        return this@ScrollbarItem == prev
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollbarItem) return false
        if (!super.equals(other)) return false

        return item == other.item
    }

    /**
     * Uses only item. Objects that are equal under equals share an equal item, so their hashes
     * match.
     */
    override fun hashCode(): Int {
        return item.hashCode()
    }


}
