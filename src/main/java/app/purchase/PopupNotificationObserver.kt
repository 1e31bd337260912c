/*
 * Listens to notification changes while a quick-actions dialog is open. When the changed key
 * matches the key of the dialog's item, it refreshes that dialog; once no dialog is left, it
 * unregisters itself.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationManager

/**
 * The notifications side of the quick-actions popup: once the popup is shown ([onCreated]), a change
 * of its app's notifications refreshes it; it stops listening when no popup is open.
 */
class PopupNotificationObserver(private val host: LauncherContext) : NotificationManager.EntryListener {

    fun onCreated() = host.notificationCenter.addListener(this)

    override fun onEntryChanged(key: PackageUserKey, removed: Boolean) {
        // With no active dialog, the listener removes itself and returns, so onCreated must run
        // again before later changes reach it.
        val dialog = host.actionsManager.getActiveDialog()
            ?: return host.notificationCenter.removeListener(this)
        // With a reply under way only the picked notification is refreshed, at once.
        if (key == dialog.mode.getSettings()) dialog.onNotificationsChanged(dialog.isActionPending)
    }

    /**
     * Media session changes are ignored here.
     */
    override fun onActiveSessionChanged(session: MediaSessionTracker.ActiveSession?) {}
}
