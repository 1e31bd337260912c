package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.purchase.PackageUserKey
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = LauncherApplication.obtainAppComponent(app)
    private val changes = mutableListOf<Pair<String, Boolean>>()

    private fun connectedListener(): NotificationListener {
        component.notificationCenter.addListener(object : NotificationManager.EntryListener {
            override fun onEntryChanged(key: PackageUserKey, removed: Boolean) {
                changes += key.packageName to removed
            }

            override fun onActiveSessionChanged(session: MediaSessionTracker.ActiveSession?) {}
        })
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        return listener
    }

    private fun post(listener: NotificationListener, sbn: StatusBarNotification) {
        listener.onNotificationPosted(sbn, rankingMap(sbn.key))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun postedNotificationGivesItsAppADotUntilItIsRemoved() {
        val listener = connectedListener()
        val sbn = statusBarNotification("com.example.chat", 7, "Ann: hi")
        val key = PackageUserKey("com.example.chat")

        post(listener, sbn)
        assertTrue(component.notificationCenter.hasNotifications(key))
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.other")))

        listener.onNotificationRemoved(sbn, rankingMap(sbn.key), NotificationListenerService.REASON_CANCEL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(component.notificationCenter.hasNotifications(key))
        assertEquals(listOf("com.example.chat" to false, "com.example.chat" to true), changes)
    }

    @Test
    fun dotsSwitchedOffEmptiesTheCacheAndIgnoresNewPosts() {
        val listener = connectedListener()
        post(listener, statusBarNotification("com.example.mail", 1, "New mail"))
        component.notificationCenter.notificationDots = false
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.mail")))

        post(listener, statusBarNotification("com.example.mail", 2, "More mail"))
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.mail")))
    }

    private fun statusBarNotification(pkg: String, id: Int, text: String): StatusBarNotification {
        val notification = Notification.Builder(app, "chat").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat).build()
        @Suppress("DEPRECATION")
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
    }

    /** A ranking map that knows key, built through the platform's own (hidden) populate method. */
    private fun rankingMap(key: String): NotificationListenerService.RankingMap {
        val ranking = NotificationListenerService.Ranking()
        val populate = NotificationListenerService.Ranking::class.java.declaredMethods
            .filter { it.name == "populate" && it.parameterTypes.firstOrNull() == String::class.java }
            .maxBy { it.parameterCount }
        populate.isAccessible = true
        val args = populate.parameterTypes.mapIndexed { index, type ->
            when {
                index == 0 -> key
                type == Int::class.javaPrimitiveType -> android.app.NotificationManager.IMPORTANCE_DEFAULT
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
