/*
 * Adapts ActionListItem to cards of the notification category. Binding a holder goes to
 * bindContent and a click goes to onBind. Two cards count as the same item when both are BaseCards
 * with equal ids. The context must not be null; a null one throws as the card is built.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext

/**
 * A card of the quick-actions popup that stands in the notifications' place (the empty state):
 * [bindContent] fills its view, [onBind] runs when it is tapped. [id] tells one card from another.
 */
abstract class BaseCard(context: LauncherContext?, viewType: Int, private val id: Long) :
    ActionListItem(context!!, viewType, ItemCategory.notification.itemType()) {

    override val index: Int get() = 0

    protected abstract fun bindContent(item: ActionsAdapter.ListItem)

    override fun bindViewHolder(holder: ActionsAdapter.ListItem) = bindContent(holder)

    /** The card was tapped. */
    protected open fun onBind(item: ActionsAdapter.ListItem, target: View) {}

    override fun onItemClick(holder: ActionsAdapter.ListItem, view: View) = onBind(holder, view)

    override fun isSameItem(other: ActionListItem): Boolean = other is BaseCard && other.id == id
}

/** A card laid out over [getSpanCount] columns. */
interface CardEntry {
    fun getSpanCount(): Int
}
