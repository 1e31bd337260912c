package dralalio.launcher.feed

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ClockTile
import app.purchase.HsiType
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The home page as the component builds it and the home window shows it. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    // A second start: the setup wizard has run already.
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private lateinit var list: RecyclerView
    private val launcher by lazy { LauncherApplication.obtainAppComponent(RuntimeEnvironment.getApplication()) }

    @Before
    fun startHome() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        list = activity.findViewById(R.id.recycler_view)
        assertSame(launcher.homeScreen, launcher.screenManager.currentScreen())
        layout()
    }

    private fun layout() {
        ShadowLooper.idleMainLooper()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    private fun setPref(key: String, value: Boolean) {
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.$key", value).commit()
        layout()
    }

    private fun clockRow(): View {
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
        assertTrue("no clock row", index >= 0)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    @Test
    fun homeShowsTheClockWithTimeAndDate() {
        val clock = clockRow().findViewById<TextView>(R.id.clock)
        assertEquals(View.VISIBLE, clock.visibility)
        assertEquals(launcher.clockWidget.currentText.toString(), clock.text.toString())
        assertTrue(clock.text.contains(":"))
        val date = clockRow().findViewById<TextView>(R.id.secondary_text_view)
        assertEquals(launcher.clockWidget.dateText.toString(), date.text.toString())
    }

    @Test
    fun feedPreferencesSwitchClockDateSwapAndAssistantButton() {
        setPref("SHOW_CLOCK", false)
        assertEquals(View.GONE, clockRow().findViewById<View>(R.id.clock).visibility)
        setPref("SHOW_CALENDAR", false)
        assertEquals(View.GONE, clockRow().findViewById<View>(R.id.secondary_text_view).visibility)
        setPref("SHOW_CLOCK", true)
        setPref("SHOW_CALENDAR", true)
        assertEquals(View.VISIBLE, clockRow().findViewById<View>(R.id.clock).visibility)
        assertEquals(View.VISIBLE, clockRow().findViewById<View>(R.id.secondary_text_view).visibility)

        // Swapped with the widget, the clock moves below it and shows only the date.
        setPref("SWAP_CLOCK_WITH_WIDGET", true)
        val swapped = launcher.homeScreen.hsiList().single { it is ClockTile }
        assertEquals(HsiType.CLOCK_SECONDARY, swapped.getType())
        assertEquals(View.GONE, clockRow().findViewById<View>(R.id.clock).visibility)

        assertNull(launcher.homeScreen.getViewHolder())
        setPref("GOOGLE_BUTTON", true)
        assertNotNull(launcher.homeScreen.getViewHolder())
        setPref("GOOGLE_BUTTON", false)
        assertNull(launcher.homeScreen.getViewHolder())
    }
}
