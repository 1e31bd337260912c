/*
 * Checks when the low-priority batching switch schedules its refresh. localTimeIs fakes the local
 * hour by swapping the default time zone. restoreZone puts the zone back and disconnects the
 * listener after each test. The test opens settings through home's back press, flips the switch,
 * and reads the main looper's last scheduled task to find when the next window is due.
 */
package dralalio.launcher.notification

import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import app.purchase.PackageUserKey
import dralalio.launcher.LauncherTest
import dralalio.launcher.notification.TestNotifications.post
import dralalio.launcher.notification.TestNotifications.statusBarNotification
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

/** "Group low priority notifications": low-priority notifications wait for the daily window. */
@RunWith(RobolectricTestRunner::class)
class BatchingTest : LauncherTest() {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        TimeZone.setDefault(zone)
        TestNotifications.disconnect()
    }

    /** Sets the local time zone so that it is [hour]:30 now; returns now. */
    private fun localTimeIs(hour: Int): Long {
        // The offset moves (now + offset) mod a day to hour:30. For example, now at 18:00 UTC and
        // hour 20 give 20:30 − 18:00 = +2.5 h. The outer % keeps the offset within one day.
        // Kotlin's % keeps the sign of the left side, so the offset can be negative: hour 10 then
        // gives −7.5 h.
        val day = Duration.ofDays(1).toMillis()
        val now = System.currentTimeMillis()
        val offset = (Duration.ofMinutes(hour * 60L + 30).toMillis() - now % day) % day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
        return now
    }

    @Test
    fun turnedOnAt20TheNextWindowOpensAt10TheNextDay() {
        // 20:30 plus 13 h 30 min is 10:00 the next day in the faked zone.
        val tenTomorrow = localTimeIs(20) + Duration.ofMinutes(13 * 60 + 30).toMillis()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        val listener = TestNotifications.connectedListener()
        home.get().onBackPressed()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().visible().get()
        tap(settings, "KEY_SCREEN_FEATURE")
        // The switch's refresh is due at the window's start, not at once: the main thread goes idle.
        tap(settings, SnoozeController.KEY_BATCH_LOW_PRIORITY_NOTIFICATIONS)

        // The next window opens at 10:00 tomorrow: its refresh is the main thread's last task.
        val due = SystemClock.uptimeMillis() + (tenTomorrow - System.currentTimeMillis())
        assertEquals(due.toDouble(), shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis().toDouble(), 2000.0)

        // Until then low-priority notifications are shown as they come.
        post(listener, statusBarNotification("com.example.news", 1, "Evening digest"), IMPORTANCE_LOW)
        // A low-importance post is recorded for its package straight away while the window is not
        // yet open.
        assertTrue(launcher.notificationCenter.hasNotifications(PackageUserKey("com.example.news")))
        settings.finish()
    }
}
