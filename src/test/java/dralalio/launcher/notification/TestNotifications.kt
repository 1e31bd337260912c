package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Notifications a test posts to (and removes from) the app's notification listener. */
object TestNotifications {
    /** The listener service, created and connected as the system would. */
    fun connectedListener(): NotificationListener =
        Robolectric.buildService(NotificationListener::class.java).create().get().also { it.onListenerConnected() }

    /** The system unbinds the connected listener (at a test's end, so that its notifications go with it). */
    fun disconnect() {
        NotificationListener.getInstance()?.onListenerDisconnected()
    }

    /** A chat notification of [pkg] in the current user, built from [notification] or with [text]. */
    fun statusBarNotification(pkg: String, id: Int, text: String,
                              notification: Notification = Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                                  .setContentText(text).setSmallIcon(android.R.drawable.stat_notify_chat).build()): StatusBarNotification {
        @Suppress("DEPRECATION")
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
    }

    /** Posts [sbn] with [importance] and runs the listener's batch (it waits 250 ms). */
    fun post(listener: NotificationListener, sbn: StatusBarNotification,
             importance: Int = android.app.NotificationManager.IMPORTANCE_DEFAULT) {
        listener.onNotificationPosted(sbn, rankingMap(sbn.key, importance))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Removes [sbn] as cancelled and runs the listener's batch. */
    fun remove(listener: NotificationListener, sbn: StatusBarNotification) {
        listener.onNotificationRemoved(sbn, rankingMap(sbn.key), NotificationListenerService.REASON_CANCEL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** A ranking map that knows key, built through the platform's own (hidden) populate method. */
    fun rankingMap(key: String, importance: Int = android.app.NotificationManager.IMPORTANCE_DEFAULT): NotificationListenerService.RankingMap {
        val ranking = NotificationListenerService.Ranking()
        val populate = NotificationListenerService.Ranking::class.java.declaredMethods
            .filter { it.name == "populate" && it.parameterTypes.firstOrNull() == String::class.java }
            .maxBy { it.parameterCount }
        populate.isAccessible = true
        val args = populate.parameterTypes.mapIndexed { index, type ->
            when {
                index == 0 -> key
                type == Int::class.javaPrimitiveType -> importance
                type == Boolean::class.javaPrimitiveType -> true
                type == Long::class.javaPrimitiveType -> 0L
                type == NotificationChannel::class.java ->
                    NotificationChannel("chat", "Chat", android.app.NotificationManager.IMPORTANCE_DEFAULT)
                type == java.util.ArrayList::class.java -> ArrayList<Any>()
                else -> null
            }
        }
        populate.invoke(ranking, *args.toTypedArray())
        return NotificationListenerService.RankingMap(arrayOf(ranking))
    }
}
