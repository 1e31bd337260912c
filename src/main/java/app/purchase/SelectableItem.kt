/*
 * A list row for the item pickers that shows one item with its selection state and sends taps to
 * the owning screen. The row never changes its own state, because isSelected is fixed when the row
 * is built. A change of selection therefore reaches the list only when a row with the other state
 * replaces this one. Its equality rules include isSelected so the list notices that replacement.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * A row of a [SelectItemInfoScreen]: the item's icon and title, under the scrollbar section
 * [header]; a tap selects or deselects the item. Selected rows of a reorderable picker can be
 * dragged.
 */
class SelectableItem(
    launcher: LauncherContext,
    private val screen: SelectItemInfoScreen,
    item: Item,
    val isSelected: Boolean,
    stableId: Long = StableIds.next(),
    header: ScrollItem = item.section,
    val reorderable: Boolean = false
) : ReplaceableItem(launcher, HomeAdapter.VIEW_TYPE_APP, item, stableId, header) {

    override fun bind(holder: ListItem) {
        super.bind(holder)
        // The activated state lets the row's background or drawable states show the selection.
        holder.itemView.isActivated = isSelected
    }

    override fun onClick(holder: ListItem, v: View) {
        // isSelected is a val, so this row keeps its old state; only the screen is told of the
        // change.
        screen.setItemSelected(item, !isSelected)
    }

    /**
     * Returning false leaves the long press unconsumed, so a picker row opens no menu of its own.
     */
    override fun onLongClick(holder: ListItem, v: View): Boolean = false

    /**
     * Rows for the same item that differ only in selection compare as changed, so the list rebinds
     * them.
     */
    override fun isContentSame(other: BaseItem): Boolean =
        super.isContentSame(other) && other is SelectableItem && other.isSelected == isSelected

    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is SelectableItem && other.isSelected == isSelected

    /**
     * Leaving isSelected out of the hash keeps it consistent with equals, since equal rows always
     * have equal base hashes.
     */
    override fun hashCode(): Int = super.hashCode()
}
