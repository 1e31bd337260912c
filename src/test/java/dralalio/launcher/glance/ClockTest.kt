package dralalio.launcher.glance

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ClockTile
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/**
 * The home clock follows a clock the test sets, its zone broadcasts and the 12/24 h setting. The
 * clock model's package is instrumented, so its System.currentTimeMillis() reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.purchase.ClockWidget"])
class ClockTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private lateinit var list: RecyclerView

    private fun layout() {
        ShadowLooper.idleMainLooper()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    private fun clockRow(): View {
        launcher.homeScreen.reloadClockHsi()
        layout()
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun clockText() = clockRow().findViewById<TextView>(R.id.clock).text.toString()

    private fun set24Hour(on: Boolean) {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, if (on) "24" else "12")
        app.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun homeClockShowsTheSetTimeAndDateAndFollowsThe24HourSetting() {
        Locale.setDefault(Locale.US)
        set24Hour(false)
        SystemClock.setCurrentTimeMillis(1816873440000L) // Thursday 2027-07-29 15:04 UTC
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = launcher.screenManager.adapter
        // The home page reads the app list, which loads off the main thread.
        Thread { launcher.dataRepository }.apply { start(); join() }
        launcher.screenManager.show(launcher.homeScreen)
        // Home comes into view and the zone broadcast names the zone.
        launcher.clockWidget.onScrolled(0L)
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"))
        ShadowLooper.idleMainLooper()

        assertEquals("3:04", clockText())
        assertEquals("Thu, Jul 29", clockRow().findViewById<TextView>(R.id.secondary_text_view).text.toString())

        set24Hour(true)
        assertEquals("15:04", clockText())

        // A minute later the time tick moves the clock on.
        SystemClock.setCurrentTimeMillis(1816873500000L)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        ShadowLooper.idleMainLooper()
        assertEquals("15:05", clockText())
    }
}
