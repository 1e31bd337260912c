/*
 * Card for the empty notifications list. bindContent picks a caption from notification access and
 * the dots setting, and onBind acts on the same two conditions when the card is bound.
 */
package app.purchase

import android.view.View
import app.purchase.ActionsAdapter.EmptyStateItem
import app.purchase.ActionsAdapter.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

class NotificationsEmptyCard(context: LauncherContext?) :
    BaseCard(context, 13, 34359738370L),
    CardEntry {

    override fun bindContent(item: ListItem) {
        // Any other ListItem type throws IllegalArgumentException here.
        require(item is EmptyStateItem)
        val helper = launcherContext.notificationCenter
        // The regular caption shows only when access is granted and dots are on. If either is
        // missing, the disabled caption shows.
        val captionKey = if (helper.hasNotificationAccess() &&
            helper.notificationDots
        ) R.string.actions_empty_state else R.string.actions_empty_state_notifications_disabled
        item.captionView().setText(captionKey)
    }

    override fun getSpanCount(): Int {
        return 0
    }

    override val type: EmptyStateType get() {
        return EmptyStateType.EMPTY_STATE
    }

    public override fun onBind(item: ListItem, target: View) {
        super.onBind(item, target)
        // Turn notification dots on, or open the access settings when access is missing
        val helper = launcherContext.notificationCenter
        if (helper.hasNotificationAccess()) {
            // The setting is written only when it is off, so binding with dots already on changes
            // nothing.
            if (!helper.notificationDots) {
                helper.notificationDots = true
            }
        } else {
            helper.openAccessSettings()
        }
    }
}
