package app.purchase

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * A row of a launcher list (home feed, app list): its view type picks the layout, its id keeps the
 * row stable across updates, and [bind] fills the row's view holder.
 */
abstract class BaseItem(protected val launcher: LauncherContext, val viewType: Int, val itemId: Long) {

    protected val context: Context get() = launcher.context

    private var selectable = true
    private var hideLabels = false

    fun host(): LauncherContext = launcher

    /** Where the row goes in the home feed: first by type, then by [position]. */
    open fun getType(): HsiType = HsiType.NONE

    open val position: Int get() = 0

    open fun getScrollItem(): ScrollItem = ScrollItem.default

    open fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    open fun isSelectable() = selectable

    open fun setHideLabels(hide: Boolean) {
        hideLabels = hide
    }

    fun isHideLabels() = hideLabels

    abstract fun bind(holder: ListItem)

    /** The row is dragged to ([x], [y]) in the list. */
    open fun onDrag(x: Int, y: Int) {}

    /** The list's mode changed to [mode]. */
    open fun onModeChanged(mode: Int) {}

    /** How many entries the row shows beside its own (a card's lines). */
    open fun getShownItemCount(): Int = 0

    open fun onClick(holder: ListItem, v: View) {}

    open fun onLongClick(holder: ListItem, v: View): Boolean = false

    /** The list recycled the row's [view] (it scrolled out of sight or the page changed). */
    open fun onViewRecycled(holder: ListItem, view: View) {}

    open fun isSameItem(other: BaseItem): Boolean = itemId == other.itemId && viewType == other.viewType

    open fun isContentSame(other: BaseItem): Boolean = this == other

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseItem) return false
        return itemId == other.itemId && viewType == other.viewType && hideLabels == other.hideLabels
    }

    override fun hashCode(): Int = itemId.hashCode()
}
