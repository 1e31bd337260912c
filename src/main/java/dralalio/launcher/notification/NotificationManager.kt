/*
 * Sits between NotificationListener and the launcher UI and registers itself as the listener's
 * callback when constructed. Entry and media-session changes are passed on to every registered
 * EntryListener. The latest SmartActionCache is stored for lookups. Removed notifications are
 * collected for a text log. The dots switch is a shared-preferences boolean.
 */
package dralalio.launcher.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import app.purchase.PackageUserKey
import app.purchase.ReplaceableItem
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The app's side of [NotificationListener]: receives its notification entries and media session,
 * hands them to the home screen's listeners (dots, the media card), and keeps the dots preference.
 */
class NotificationManager(private val host: DialogHost) : NotificationListener.ActionCallback {

    interface EntryListener : SmartActionCache.EntryListener, MediaSessionTracker.ActiveSessionListener

    /**
     * A list kept free of duplicates by addListener; callbacks reach listeners in the order they
     * were added.
     */
    private val listeners = mutableListOf<EntryListener>()
    /**
     * Null until the first onRankingChanged, and replaced wholesale on each later call.
     */
    private var cache: SmartActionCache? = null
    /**
     * Only ever appended to; packInfo reads it newest first.
     */
    private val removed = ArrayList<NotificationInfo>()

    /**
     * Reads true when the preference was never written; the core-ktx edit block applies the write
     * rather than committing it.
     */
    var notificationDots: Boolean
        get() = host.prefs.getBoolean(KEY_NOTIFICATION_DOTS, true)
        set(value) = host.prefs.edit { putBoolean(KEY_NOTIFICATION_DOTS, value) }

    init {
        NotificationListener.attachCallback(this)
    }

    fun addListener(listener: EntryListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: EntryListener) {
        listeners.remove(listener)
    }

    fun unregisterEventListener() {
        NotificationListener.disconnect()
    }

    /** The notifications the app of key has posted, or null when it has none. */
    fun findNotification(key: PackageUserKey): NotificationEntry? =
        (cache ?: NotificationListener.getInstance()?.getWaitingRanking())?.getEntry(key)
            ?.takeIf { it.notifications.isNotEmpty() }

    /**
     * False when no cache and no listener instance exist, when no entry exists for the key, or
     * when the entry's notification list is empty.
     */
    fun hasNotifications(key: PackageUserKey): Boolean = findNotification(key) != null

    /**
     * Makes an app row of [host]'s list (the home page, the all-apps page) follow its app's
     * notifications: bound, it shows a dot while the app has any (none while dots are off, as the
     * listener then keeps none).
     */
    fun <T : ReplaceableItem> createHsi(@Suppress("UNUSED_PARAMETER") host: LauncherContext, hsi: T): T {
        hsi.notifications = this
        // Returns the same object it was given, now tied to this manager, so the call can be
        // chained; the host argument is not used.
        return hsi
    }

    /** Whether the user has let the launcher read notifications (the system's notification access). */
    fun hasNotificationAccess(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(host.context).contains(host.context.packageName)

    fun openAccessSettings() = openAccessSettings(host.context)

    fun addCustomSmartActions(key: PackageUserKey) {
        val listener = NotificationListener.getInstance() ?: return
        // Runs in the host's coroutine scope; nothing runs when the listener has no instance.
        host.launch { listener.addCustomSmartActions(key) }
    }

    override fun onEntryChanged(key: PackageUserKey, removed: Boolean) {
        // Iterates a copy so a listener can add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        ArrayList(listeners).forEach { it.onEntryChanged(key, removed) }
    }

    override fun onActiveSessionChanged(session: MediaSessionTracker.ActiveSession?) {
        ArrayList(listeners).forEach { it.onActiveSessionChanged(session) }
    }

    /** The removed notifications the listener handed on, with their reason and time: the notification log. */
    override fun onActionsUpdated(list: MutableList<NotificationInfo>?) {
        // A null list is ignored.
        list?.let { removed.addAll(it) }
    }

    /** The notification log, newest first; null while the listener is not connected. */
    fun packInfo(): IconPackInfo? {
        // Only the listener's presence is checked; the log text comes entirely from removed.
        NotificationListener.getInstance() ?: return null
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        val text = StringBuilder()
        // asReversed is a view, so the last notification added prints first. Each line holds the
        // date and time, package, notification text (empty when absent) and the position in
        // parentheses.
        for (info in removed.asReversed()) {
            text.append(format.format(Date(info.timestamp))).append(" ").append(info.packageUserKey.packageName)
                .append(" - ").append(info.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) ?: "").append(" (").append(info.position).append(")\n")
        }
        return IconPackInfo(text)
    }

    override fun onRankingChanged(rankingCache: SmartActionCache?) {
        // findNotification reads this cache before falling back to the listener's waiting ranking.
        cache = rankingCache
    }

    companion object {
        const val KEY_NOTIFICATION_DOTS = "dralalio.launcher.key.NOTIFICATION_DOTS"

        fun openAccessSettings(context: Context) =
            open(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

        fun openBadgingSettings(context: Context) =
            open(context, Intent("android.settings.NOTIFICATION_SETTINGS")
                .putExtra(":settings:fragment_args_key", "notification_badging"))

        private fun open(context: Context, intent: Intent) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                // When the requested settings screen does not exist, the general settings screen
                // opens instead; a failure of this second start is not caught.
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
