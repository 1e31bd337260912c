/*
 * Checks how the notification center's per-app state follows NotificationListener. A post marks
 * its package as having notifications and a removal clears the mark, and each change is reported
 * to entry listeners in order. Switching notification dots off empties the state, and later posts
 * no longer enter it. Each test registers a recording EntryListener on the application component's
 * center before connecting the listener service.
 */
package dralalio.launcher.notification

import app.purchase.PackageUserKey
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.TestNotifications.post
import dralalio.launcher.notification.TestNotifications.remove
import dralalio.launcher.notification.TestNotifications.statusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = LauncherApplication.obtainAppComponent(app)
    /**
     * Every reported change as package name and removed flag, in the order it arrives.
     */
    private val changes = mutableListOf<Pair<String, Boolean>>()

    private fun connectedListener(): NotificationListener {
        // Registered before the service is connected, so that the first post is already recorded.
        component.notificationCenter.addListener(object : NotificationManager.EntryListener {
            override fun onEntryChanged(key: PackageUserKey, removed: Boolean) {
                changes += key.packageName to removed
            }

            override fun onActiveSessionChanged(session: MediaSessionTracker.ActiveSession?) {}
        })
        return TestNotifications.connectedListener()
    }

    @Test
    fun postedNotificationGivesItsAppADotUntilItIsRemoved() {
        val listener = connectedListener()
        val sbn = statusBarNotification("com.example.chat", 7, "Ann: hi")
        val key = PackageUserKey("com.example.chat")

        post(listener, sbn)
        assertTrue(component.notificationCenter.hasNotifications(key))
        // Another package stays without notifications, so the mark belongs to the posting package
        // alone.
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.other")))

        remove(listener, sbn)
        assertFalse(component.notificationCenter.hasNotifications(key))
        // Exactly two reports: false for the post, then true for the removal; a repeated report
        // would fail this.
        assertEquals(listOf("com.example.chat" to false, "com.example.chat" to true), changes)
    }

    @Test
    fun dotsSwitchedOffEmptiesTheCacheAndIgnoresNewPosts() {
        val listener = connectedListener()
        post(listener, statusBarNotification("com.example.mail", 1, "New mail"))
        component.notificationCenter.notificationDots = false
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.mail")))

        // A new id for the same package still stays out of the state while dots are off.
        post(listener, statusBarNotification("com.example.mail", 2, "More mail"))
        assertFalse(component.notificationCenter.hasNotifications(PackageUserKey("com.example.mail")))
    }
}
