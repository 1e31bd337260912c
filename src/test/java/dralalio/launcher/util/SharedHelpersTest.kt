/*
 * Robolectric tests for helpers shared across the launcher: opening a URL as a VIEW intent,
 * finding the start of a day and its Julian day number, and logging exceptions without a crash.
 */
package dralalio.launcher.util

import android.content.Intent
import android.text.format.Time
import app.purchase.LauncherUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SharedHelpersTest {
    @Test
    fun openUrlStartsViewIntentInNewTask() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(IntentLauncher.openUrl(app, "https://example.org/help"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/help", started.dataString)
        // Starting an activity from an Application context, not an Activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun julianDayMatchesPlatformAcrossMidnightAndZones() {
        for (zone in listOf("UTC", "America/Los_Angeles", "Asia/Tokyo")) {
            val cal = Calendar.getInstance(TimeZone.getTimeZone(zone))
            // A time of 23:59:30 forces startOfDay back to 00:00 on the 10th; in Los Angeles that
            // day also has a DST change, but only after midnight.
            cal.set(2024, Calendar.MARCH, 10, 23, 59, 30)
            LauncherUtils.startOfDay(cal)
            assertEquals(0, cal.get(Calendar.HOUR_OF_DAY))
            assertEquals(10, cal.get(Calendar.DAY_OF_MONTH))
            // Seconds east of UTC at that midnight, for example in Los Angeles (-28800000 + 0) /
            // 1000 = -28800.
            val gmtOff = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000L
            @Suppress("DEPRECATION")
            assertEquals(Time.getJulianDay(cal.timeInMillis, gmtOff), LauncherUtils.toJulianDay(cal))
        }
    }

    @Test
    fun loggingWithoutFirebaseAppDoesNotThrow() {
        // The test passes if neither call throws.
        LauncherUtils.logException(SwitchCaseException(3), "unexpected")
        LauncherUtils.logExceptionWithContext(EntityException("no label"), RuntimeEnvironment.getApplication())
    }
}
