/*
 * Robolectric tests that drive the at-a-glance weather settings from a real home activity. The
 * init block seeds preferences before any test runs: boot state, a dynamic location at 48.5,
 * 11.25, and metric units. openAtAGlance starts home, waits for the home screen, and presses back
 * to capture the settings intent. It then builds SettingsActivity from that intent and taps into
 * two nested screens. The tests tap preference rows by key, read the dialog manager's current
 * dialog, and check preferences, the forecast page, or the requests the forecast server recorded.
 */
package dralalio.launcher.glance

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.purchase.buyPro
import dralalio.launcher.weather.ForecastServer
import dralalio.launcher.weather.WeatherProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The weather row of the at-a-glance settings opens the weather dialog; its disable button the units. */
@RunWith(RobolectricTestRunner::class)
class WeatherSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the component is first obtained on first use, after the init block has written the
     * preferences.
     */
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }

    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.BOOT_STATE", 1)
            .putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", true)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.5f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 11.25f)
            .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true)
            .commit()
    }

    /**
     * A depth-first search in child order for a TextView with exactly this text. isShown also
     * requires every ancestor to be visible and the view to be attached. Returns null when nothing
     * matches.
     */
    private fun shown(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), text) }
        else -> null
    }

    /** Home, then back to the settings, Features, At a glance. */
    private fun openAtAGlance(): SettingsActivity {
        // setup takes the activity through create, start and resume; visible attaches its window
        // so views can measure and draw.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        // Back is pressed only once the home screen is current, because the activity it starts is
        // read next.
        TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        home.get().onBackPressed()
        // The intent that back started is reused to build the settings activity.
        val intent = shadowOf(home.get()).nextStartedActivity
        // Home is paused and stopped so that only the settings activity is resumed.
        home.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible().get()
        TestApps.waitFor { true }
        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "KEY_SCREEN_AT_A_GLANCE")
        return settings
    }

    @Test
    fun aFreeUserWhoTurnsWeatherOnIsOfferedProAndGetsNoForecast() {
        // use closes the server when the block ends, even if an assertion fails. Its base URL goes
        // into the preferences so that any forecast request reaches it and is recorded.
        ForecastServer().use { server ->
            launcher.prefs.edit().putString(WeatherProvider.KEY_SERVER_URL, server.baseUrl).commit()
            val settings = openAtAGlance()
            tap(settings, "dralalio.launcher.key.WEATHER_ENABLED")
            // The cast throws if the tap opened a different dialog or none at all.
            val offer = launcher.dialogManager.currentDialog as ConfirmDialog
            assertEquals(app.getString(R.string.pref_weather), offer.title.toString())
            assertEquals("Get Program Pro", offer.neutralText.toString())
            // While the offer shows, the switch has not stored true.
            assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false))
            // Stored on all the same (a restored backup), the free user's home asks for no forecast.
            launcher.prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
            // Settings is finished before a fresh home activity starts.
            settings.finish()
            val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible().get()
            val list = home.findViewById<RecyclerView>(R.id.recycler_view)
            // The clock row, with its agenda and forecast, binds as the list lays out.
            TestApps.waitFor {
                // Measuring and laying out at an exact 1080×1920 on every poll makes the
                // RecyclerView bind its rows; the loop ends once the clock row exists.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
                list.findViewById<View>(R.id.clock) != null
            }
            // The sleep gives background forecast work real time to send a request, so the empty
            // request list below shows that none was sent.
            Thread.sleep(300)
            TestApps.waitFor { true }
            assertEquals(emptyList<String>(), server.requests)

            // After the test's own billing call the switch turns weather on.
            launcher.prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false).commit()
            // After the purchase a fresh settings activity is opened, and the same tap now stores
            // true instead of showing the offer.
            buyPro(launcher)
            val again = openAtAGlance()
            tap(again, "dralalio.launcher.key.WEATHER_ENABLED")
            assertTrue(launcher.prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false))
        }
    }

    @Test
    fun weatherRowOpensForecastDialogWhoseDisableButtonPicksUnits() {
        val settings = openAtAGlance()
        // Tapping the weather row opens the forecast sheet rather than toggling a preference.
        tap(settings, "KEY_WEATHER")

        val dialog = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.pref_weather), dialog.title.toString())
        // The sheet can be cancelled.
        assertTrue(dialog.isCancelable())
        // The sheet's content is the forecast page of the saved place, in the set units.
        val forecast = settings.findViewById<WebView>(R.id.dialog_weather_forecast_content)
        // The URL carries the latitude and longitude seeded in init and the metric units setting.
        assertEquals("https://darksky.net/forecast/48.5,11.25/ca12/en", shadowOf(forecast).lastLoadedUrl)
        // Not Pro: the enabling button is the purchase offer; automatic location is on, so the
        // other button disables, which opens the units.
        val disable = settings.findViewById<TextView>(R.id.button_negative)
        assertEquals(app.getString(R.string.button_disable), disable.text.toString())
        // Clicking disable replaces the sheet with the units selection dialog.
        disable.performClick()
        TestApps.waitFor { launcher.dialogManager.currentDialog is SelectionDialog<*> }
        assertEquals(app.getString(R.string.weather_units_title), (launcher.dialogManager.currentDialog as SelectionDialog<*>).title.toString())
        // The options may bind after the dialog itself appears, so the test waits until the
        // imperial text is shown.
        TestApps.waitFor { shown(settings.container, app.getString(R.string.weather_units_imperial)) != null }
        var row = shown(settings.container, app.getString(R.string.weather_units_imperial))!!
        // It climbs from the text to the RecyclerView's direct child, the item view that takes the
        // click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        // The pick is handed on as the sheet closes.
        launcher.dialogManager.dismissCurrent()
        // The test waits on the service first, then checks the stored preference. That read
        // defaults to true, so a missing key would fail the test.
        TestApps.waitFor { !launcher.weatherService.isMetric }
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true))
        settings.finish()
    }
}
