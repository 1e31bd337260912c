/*
 * Base of the quick-actions rows and the enums that order and classify them. A row binds itself to
 * a holder, reacts to taps, long presses and moves, and is compared by view type, item type and
 * index so the adapter can tell rows apart.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext

/**
 * A row of the quick-actions popup: one of the app's shortcuts or notifications. [viewType] picks
 * the row's layout; rows of one [itemType] are kept together.
 */
abstract class ActionListItem(
    protected val launcherContext: LauncherContext,
    val viewType: Int,
    val itemType: Int,
) : Positioned {

    /** How the row is shown: 3 for a group summary, 0 otherwise. */
    var mode: Int = 0

    abstract val type: EmptyStateType

    fun bind(holder: ActionsAdapter.ListItem) = bindViewHolder(holder)

    protected abstract fun bindViewHolder(holder: ActionsAdapter.ListItem)

    open fun onItemClick(holder: ActionsAdapter.ListItem, view: View) {}

    open fun onItemLongClick(holder: ActionsAdapter.ListItem, view: View): Boolean = false

    open fun onItemMoved(position: Int, target: Int) {}

    open fun isSameItem(other: ActionListItem): Boolean = this == other

    open fun isContentSame(other: ActionListItem): Boolean = this == other

    /**
     * Two rows are equal when their view type, item type and index all match; the hash uses only
     * view type and index, which equal rows always share.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is ActionListItem && other.viewType == viewType && other.itemType == itemType && other.index == index

    override fun hashCode(): Int = 31 * viewType + index
}

/** A row with a place among the rows of its kind. */
interface Positioned {
    val index: Int
}

/** The kinds of rows of the quick-actions popup, in the order they are listed. */
enum class EmptyStateType {
    NOTIFICATION,
    SHORTCUT,
    APP_ACTION,
    EMPTY_STATE,
}

/** The kinds of rows of the quick-actions popup by their list id. */
enum class ItemCategory {
    shortcut,
    notification,
    appAction;

    /**
     * The ordinal is the item type: shortcut 0, notification 1, appAction 2.
     */
    fun itemType(): Int = ordinal
}
