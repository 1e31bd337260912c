/*
 * Drives the home clock row under Robolectric. The test sets the clock, changes the zone by
 * broadcast and switches the 12/24 h system setting, then reads the clock and date texts. clockRow
 * lays out the home list at a fixed size until the ClockTile row has a view holder, and each check
 * reads the row anew. Further tests check that the texts sit whole below the toolbar and that a
 * long press opens settings on the at-a-glance page.
 */
package dralalio.launcher.glance

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AtAGlanceSettings
import app.purchase.ClockTile
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/**
 * The home clock, from the home start: it follows a clock the test sets, its zone broadcasts and the
 * 12/24 h setting; a long press opens its settings. The clock model's package is instrumented, so
 * its System.currentTimeMillis() reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.purchase.ClockWidget"])
class ClockTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private lateinit var home: HomeActivity
    private lateinit var list: RecyclerView

    init {
        // Set in the constructor, before home starts, so every test begins past the first boot.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private fun startHome() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().visible().get()
        list = home.findViewById(R.id.recycler_view)
    }

    /** The clock row as the home list lays it out (the layout reports the rows in view). */
    private fun clockRow(): View {
        var row: View? = null
        TestApps.waitFor {
            // Measured and laid out by hand at 1080 by 1920 so the list binds its rows without a
            // real window. An index of -1 gives a null row and another poll.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
            row = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            row != null
        }
        return row!!
    }

    private fun clockText() = clockRow().findViewById<TextView>(R.id.clock).text.toString()

    private fun set24Hour(on: Boolean) {
        // Writes the system TIME_12_24 value and then notifies its URI, because storing the value
        // alone does not notify observers. The idle delivers the observer's callback.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, if (on) "24" else "12")
        app.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun homeClockFollowsTheTimeTickTheZoneAndThe24HourSetting() {
        Locale.setDefault(Locale.US)
        set24Hour(false)
        // Set before home starts, so the first clock text already reads this time.
        SystemClock.setCurrentTimeMillis(1816873440000L) // Thursday 2027-07-29 15:04 UTC
        startHome()
        clockRow()
        // The zone broadcast names the zone.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"))
        // Delivers the broadcast on the main thread before the text is read.
        ShadowLooper.idleMainLooper()
        // In 12-hour mode 15:04 shows as 3:04, with no AM/PM marker in this view.
        assertEquals("3:04", clockText())
        assertEquals("Thu, Jul 29", clockRow().findViewById<TextView>(R.id.secondary_text_view).text.toString())

        set24Hour(true)
        // No tick is sent: the change of setting alone redraws the clock.
        assertEquals("15:04", clockText())

        // A minute later the time tick moves the clock on.
        SystemClock.setCurrentTimeMillis(1816873500000L)
        // Exactly one minute on: 1816873500000 − 1816873440000 = 60000 ms.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        ShadowLooper.idleMainLooper()
        assertEquals("15:05", clockText())
    }

    @Test
    fun clockAndDateShowWholeBelowTheToolbar() {
        startHome()
        val toolbar = home.findViewById<View>(R.id.toolbar)
        // The y of the view's top edge in window coordinates.
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        for (id in listOf(R.id.clock, R.id.secondary_text_view)) {
            val text = clockRow().findViewById<TextView>(id)
            // Each text must be non-empty, at least as tall as its laid-out text so nothing is
            // clipped, and must start at or below the toolbar's bottom edge.
            assertTrue(text.text.isNotEmpty() && text.height >= text.layout.height && top(text) >= top(toolbar) + toolbar.height)
        }
    }

    @Test
    fun longPressOnTheClockOpensItsSettings() {
        startHome()
        clockRow().findViewById<View>(R.id.clock).performLongClick()
        ShadowLooper.idleMainLooper()
        // The long press starts SettingsActivity. Its intent is built into a real activity so the
        // switch on its page can be tapped.
        val intent = shadowOf(home).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible().get()
        ShadowLooper.idleMainLooper()
        // The page opened is At a glance: its clock switch hides the clock.
        tap(settings, "dralalio.launcher.key.SHOW_CLOCK")
        // The default is true, so false here can only come from the tap.
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true))
        // EXTRA_PAGE holds a path of page keys, and the last key is the page shown.
        assertEquals(AtAGlanceSettings.KEY_SCREEN_AT_A_GLANCE, intent.getStringArrayExtra(SettingsActivity.EXTRA_PAGE)!!.last())
    }
}
