package dralalio.launcher.glance

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import app.purchase.ClockTile
import app.purchase.ClockViewHolder
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    private val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }

    private fun show(): ClockViewHolder {
        val holder = ClockViewHolder.create(FrameLayout(app))
        ClockTile(launcher, true, true, false, -2).bind(holder)
        return holder
    }

    private fun set24Hour(on: Boolean) {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, if (on) "24" else "12")
        app.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun clockShowsTheSetTimeAndDateAndFollowsThe24HourSetting() {
        Locale.setDefault(Locale.US)
        set24Hour(false)
        // 2026-07-30 15:04 UTC, a Thursday
        SystemClock.setCurrentTimeMillis(1785423840000L)
        launcher.clockWidget
        // The zone broadcast names the zone; home coming into view starts the clock.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"))
        launcher.homeDispatcher.notifyScrollPosition(0L)
        shadowOf(Looper.getMainLooper()).idle()

        val holder = show()
        assertEquals("3:04", holder.clock.text.toString())
        assertEquals("Thu, Jul 30", holder.secondaryText.text.toString())
        assertEquals(View.VISIBLE, holder.secondaryContainer().visibility)

        set24Hour(true)
        assertEquals("15:04", show().clock.text.toString())

        // A minute later the time tick moves the clock on.
        SystemClock.setCurrentTimeMillis(1785423900000L)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("15:05", show().clock.text.toString())
    }
}
