/*
 * Wraps one notification as an entry in the actions adapter. It binds the entry's view, routes
 * taps, long presses and moves, and supplies the identity checks used to compare entries. Group
 * summaries get a different mode from other notifications. The sticky and expanded flags are fixed
 * per entry: sticky blocks taps, and expanded is handed to bind.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.NotificationDialogs.showMenu
import dralalio.launcher.util.FeatureFlags
import app.purchase.ActionListItem as AdapterEntry
import app.purchase.ActionsAdapter as ItemAdapter
import app.purchase.EmptyStateType
import app.purchase.ItemCategory
import app.purchase.MediaSupport
import app.purchase.Positioned

public class NotificationItem constructor(
    launcherContext: LauncherContext,
    public val notification: NotificationInfo,
    public val handler: Priority,
    public override val index: Int,
    private val sticky: Boolean,
    private val expanded: Boolean,
) : AdapterEntry(
    launcherContext,
    5,
    ItemCategory.notification.itemType(),
),
    Positioned {
    init {
        // Mode 3 marks group summaries; every other notification uses mode 0.
        mode = if (notification.isGroupSummary()) 3 else 0
    }

    public override val type: EmptyStateType
        get() = EmptyStateType.NOTIFICATION

    protected override fun bindViewHolder(holder: ItemAdapter.ListItem) {
        // The holder must be an ItemAdapter.Dialog, or the cast throws a ClassCastException.
        notification.bind(launcherContext, holder as ItemAdapter.Dialog, expanded)
    }

    @Suppress("ReturnCount")
    public override fun onItemClick(holder: ItemAdapter.ListItem, view: View) {
        // Sticky entries ignore taps. Otherwise a tap is forwarded only when the notification is
        // clickable and a dialog is active, and that dialog's mode goes with it.
        if (sticky) return
        if (notification.isClickable(launcherContext, view)) {
            val selected = launcherContext.actionsManager.getActiveDialog() ?: return
            launcherContext.actionsManager.handleItemClick(
                launcherContext,
                selected.mode,
                this,
                notification,
            )
        }
    }

    @Suppress("ReturnCount")
    public override fun onItemLongClick(holder: ItemAdapter.ListItem, view: View): Boolean {
        // Returns false, leaving the long press unhandled, when the menu flag is off or media
        // support is unavailable; otherwise it opens the menu and consumes the press.
        if (!FeatureFlags.notificationMenuEnabled || !MediaSupport.isAvailable()) return false
        notification.showMenu(view)
        return true
    }

    public override fun onItemMoved(position: Int, target: Int) {
        // Only position is passed on, not target; non-selectable notifications are left alone.
        if (notification.isSelectable(launcherContext, false)) {
            launcherContext.actionsManager.selectItem(position)
        }
    }

    public override fun isSameItem(other: AdapterEntry): Boolean {
        if (this === other) return true
        if (other !is NotificationItem) return false
        // Same-entry identity decides whether two entries are the same item; content equality is
        // left to isContentSame.
        return notification.isSameEntry(other.notification)
    }

    public override fun isContentSame(other: AdapterEntry): Boolean {
        // A non-NotificationItem argument makes require throw IllegalArgumentException.
        require(other is NotificationItem)
        return notification.isSameSource(other.notification) &&
            notification.hasSameContent(other.notification)
    }

    @Suppress("ReturnCount")
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationItem) return false
        if (!super.equals(other)) return false
        return notification == other.notification
    }

    /**
     * Combines the same two parts that equals compares, so equal items hash equally.
     */
    public override fun hashCode(): Int = super.hashCode() * 31 + notification.hashCode()
}
