/*
 * Opens a popup for a launcher item that shows the app's shortcuts and its active notifications,
 * and routes taps, smart replies and reply drafts for that popup. Each open loads both lists on
 * Dispatchers.Default, builds an ActionsDialogModel and hands it to the dialog manager, replacing
 * any dialog already shown. Later calls find the popup through getActiveDialog, which recognizes
 * only an ActionsDialogModel. The only state kept here is pendingReply, an unsent draft that
 * savePendingReply sets and markReplied or clearPendingReply clears.
 */
package app.purchase

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationReply
import dralalio.launcher.notification.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsManager(
    private val host: LauncherContext,
) {
    /**
     * Holds draft text captured from a popup, keyed by the app's component name and the user's
     * serial number, along with the wall-clock time of capture.
     */
    class PendingReply(val action: AppKey, val timestamp: Long, val text: CharSequence)

    var pendingReply: PendingReply? = null
        private set

    companion object {

    }

    fun openFromView(item: Item, view: View) {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // The anchor is the view's center in screen coordinates, so a view at (100, 200) that is
        // 50 wide and 30 tall anchors at (125, 215).
        open(
            item,
            Point(
                loc[0] + (view.width / 2f).toInt(),
                loc[1] + (view.height / 2f).toInt()
            )
        )
    }

    private fun open(item: Item, point: Point) {
        host.launch {
            // Shortcuts are awaited before notifications start loading, and the dialog appears
            // only once both lists are ready.
            val actions = loadActionShortcuts(item)
            val notifications = loadActiveNotifications(item)

            val dialog = ActionsDialogModel(
                host = host,
                mode = item,
                anchor = point,
                notifications = notifications,
                actions = actions
            )

            host.dialogManager.replaceDialog(dialog)
            host.notifications.onCreated()
        }
    }

    fun savePendingReply(dialog: ActionsDialogModel, text: CharSequence?) {
        val safe = text ?: return
        if (safe.isEmpty()) return
        // Only app items get a draft, and null or empty text or another kind of item leaves any
        // earlier draft untouched.
        val mode = dialog.mode as? AppItem ?: return
        pendingReply = PendingReply(AppKey(mode.componentName(), host.userCache.getSerialNumber(mode.user)), System.currentTimeMillis(), safe)
    }

    fun reopenDialog(dialog: ActionsDialogModel) {
        // Rebuilds the popup from scratch with the same item and anchor, so both lists are loaded
        // again.
        open(dialog.mode, dialog.anchor)
    }

    // Each notification the app has posted becomes a row, built off the main thread.
    suspend fun loadActiveNotifications(item: Item): List<NotificationItem> = withContext(Dispatchers.Default) {
        (host.notificationCenter.findNotification(item.getSettings())?.notifications ?: emptyList())
            .mapIndexed { index, info -> NotificationItem(host, info, Priority(info), index, false, false) }
    }

    fun isDialogShowing(): Boolean {
        return getActiveDialog() != null
    }

    fun dismissDialog(): Boolean {
        // Returns false and leaves the screen as it is when there is no current dialog or it is of
        // another type.
        if (!isDialogShowing()) return false
        host.dialogManager.dismiss(false)
        return true
    }

    fun handlesNotification(notification: NotificationReply): Boolean {
        val active = getActiveDialog() ?: return false
        return active.selectNotification(notification)
    }

    /** The notification row at [position] of the open popup becomes the one its reply box answers. */
    fun selectItem(position: Int) {
        // Positions that hold a shortcut or no row are ignored, and so are rows without a reply
        // action.
        val row = getActiveDialog()?.actionsAdapter?.getItem(position) as? NotificationItem ?: return
        row.handler.replyAction?.let { handlesNotification(it) }
    }

    fun scrollToPosition(position: Int) {
        getActiveDialog()?.actionsAdapter?.scrollToPosition(position)
    }

    suspend fun loadActionShortcuts(item: Item): List<ActionListItem> {
        return withContext(Dispatchers.Default) {
            ((item as? AppItem)?.let { host.eventBus.getShortcutsForPackage(it.componentName().packageName, it.user) }
                ?: emptyList()).mapIndexed { index, action ->
                ActionShortcut(host, action, index)
            }
        }
    }

    fun sendSmartReply(notification: NotificationReply, insertText: CharSequence) {
        // Selects the notification in the open popup before the insert command is sent, and the
        // result of that selection is not checked.
        handlesNotification(notification)
        host.platform.resultHolder.sendCommand(HomeCommand.INSERT_SMART_REPLY, insertText)
    }

    fun getActiveDialog() =
        host.dialogManager.currentDialog as? ActionsDialogModel

    fun clearPendingReply() {
        pendingReply = null
    }

    /** A reply was sent from the popup: its draft is done with and the popup closes. */
    fun markReplied(text: String) {
        clearPendingReply()
        dismissDialog()
    }

    /** A tap on a notification row: its content intent is sent, and the popup closes. */
    fun handleItemClick(launcher: LauncherContext, mode: Item, item: NotificationItem, notification: dralalio.launcher.notification.NotificationInfo) {
        val intent = notification.notification.contentIntent
        if (intent != null) {
            try {
                intent.send()
            } catch (e: android.app.PendingIntent.CanceledException) {
                ErrorHandler.showUnknownError(launcher.context)
            }
            // Auto-cancel still applies when sending threw CanceledException, and the popup is
            // dismissed whether or not an intent existed.
            if (notification.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) {
                dralalio.launcher.notification.NotificationListener.getInstance()?.cancelSmartNotification(notification)
            }
        }
        dismissDialog()
    }
}
