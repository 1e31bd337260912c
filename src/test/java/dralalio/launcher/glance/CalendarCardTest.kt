/*
 * Starts home with one at-a-glance feature switched on while it lacks what it needs: a permission,
 * a location or Pro. Each test finds the card home puts up for that feature, taps it, and checks
 * what follows: a permission request, a location dialog, a settings dialog or events on the clock
 * row. tapCard either stores the switch before home starts or, when settings page keys are given,
 * turns it on through SettingsActivity while home is stopped and then resumes home. showEvents and
 * eventLine build on tapCard to grant the calendar permission and wait for the clock row's next
 * event.
 */
package dralalio.launcher.glance

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ChannelKind
import app.purchase.ClockTile
import app.purchase.Fingerprint
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.purchase.buyPro
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.weather.ForecastServer
import dralalio.launcher.weather.WeatherProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The at-a-glance cards on home: switched on without what they need, they ask for it. */
@RunWith(RobolectricTestRunner::class)
class CalendarCardTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private lateinit var activity: Activity

    /**
     * Starts home and taps the card of [kind] once the setting [key] is on: stored before the start, or
     * with the settings pages [rows], switched on there by the user while home runs.
     */
    private fun tapCard(key: String, kind: ChannelKind, vararg rows: String) {
        // The switch is stored on only when no rows are given. With rows it starts off and is
        // tapped on in settings, so home sees it change while it runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.BOOT_STATE", 1).putBoolean(key, rows.isEmpty()).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        activity = home.get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The clock row creates the agenda while the list lays out; its card must wait for the layout's end.
        fun layout() {
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            ShadowLooper.idleMainLooper()
        }
        if (rows.isNotEmpty()) {
            // Home shows its clock; back opens the settings, where the switch is turned on; back to home.
            TestApps.waitFor { layout(); list.findViewById<View>(R.id.clock) != null }
            // On home, back starts SettingsActivity. Its intent is taken from the shadow and the
            // activity is driven by hand.
            activity.onBackPressed()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity)
            // Home is paused and stopped before settings starts, and resumed only after settings
            // is destroyed, following the lifecycle of a real switch between the two.
            home.pause().stop()
            settings.setup().visible()
            // Taps each page key in turn and then the switch itself, so the page that holds the
            // switch is open when it is tapped.
            for (row in listOf(*rows, key)) tap(settings.get(), row)
            settings.pause().stop().destroy()
            home.start().resume()
        }
        var card: View? = null
        TestApps.waitFor {
            layout()
            // The card is found by its channel among the Fingerprint items, so the right card is
            // picked even when home shows others.
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is Fingerprint && it.channel() == kind }
            // Scrolling and laying out again brings the card's row into view, because only rows in
            // view have view holders.
            if (index >= 0) { list.scrollToPosition(index); layout() }
            card = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            card != null
        }
        card!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theCalendarCardAsksForThePermission() {
        // No rows are given, so the switch is stored on before home starts.
        tapCard("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", ChannelKind.GRANT_CALENDAR_PERMISSION)
        assertEquals(listOf(Manifest.permission.READ_CALENDAR),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    /** The view showing [text] in the home window, as the user sees it. */
    private fun shown(text: String, view: View = activity.window.decorView): View? = when {
        // A view that is not shown hides its whole subtree, so the search stops there. Otherwise
        // it returns the first matching TextView in child order.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(text, view.getChildAt(it)) }
        else -> null
    }

    private fun tapText(text: String) {
        TestApps.waitFor { shown(text) != null }
        var view = shown(text)!!
        // Climbs from the text up to the nearest clickable ancestor, which is the row that takes
        // the tap.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    @Config(shadows = [TestGeocoder::class])
    fun weatherTurnedOnByAProUserAsksForAPlaceWhoseForecastThenComes() = ForecastServer().use { server ->
        server.forecast = """{"currently":{"time":${System.currentTimeMillis() / 1000},"temperature":21}}"""
        // The server URL is stored before Pro and the card, so the forecast request goes to this
        // local server.
        launcher.prefs.edit().putString(WeatherProvider.KEY_SERVER_URL, server.baseUrl).commit()
        buyPro(launcher)
        // Weather is switched on from settings, through the feature and at-a-glance pages, while
        // home runs.
        tapCard("dralalio.launcher.key.WEATHER_ENABLED", ChannelKind.ENTER_LOCATION, "KEY_SCREEN_FEATURE", "KEY_SCREEN_AT_A_GLANCE")
        // Automatic or fixed location: a fixed place, searched by its name.
        assertTrue(launcher.dialogManager.currentDialog is SelectionDialog<*>)
        // Tapping the card opened a choice and made no permission request.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        tapText(app.getString(R.string.weather_location_fixed))
        // The pick is handed on as the sheet closes.
        activity.onBackPressed()
        TestApps.waitFor { activity.findViewById<EditText>(R.id.weather_location_query) != null }
        // The query is set straight on the field. The search then runs with TestGeocoder,
        // installed as a shadow by this test's @Config.
        activity.findViewById<EditText>(R.id.weather_location_query).setText("Tübingen")
        tapText(app.getString(R.string.weather_location_search))
        tapText(app.getString(R.string.button_okay))
        TestApps.waitFor { launcher.agendaAdapter.weather?.weatherData != null }
        // The path carries the coordinates of the place found, 48.5,9.05, which differ from the
        // fixed 48.5,9.25 that the agenda test stores.
        assertEquals("/forecast/48.5,9.05?units=si&lang=en", server.requests.single())
    }

    @Test
    fun theCalendarOnboardingCardOpensTheEventsSettings() {
        // With FLAG_1 stored on, home shows the calendar onboarding card.
        tapCard("dralalio.launcher.key.FLAG_1", ChannelKind.PRO_ONBOARDING_CALENDAR)
        val dialog = launcher.dialogManager.currentDialog as ConfirmDialog
        // The dialog's title is the string of the calendar events setting, which shows the tap led
        // to that setting.
        assertEquals(app.getString(R.string.pref_calendar_home_events), dialog.title.toString())
    }

    /**
     * Lets home show events, as the user grants it, with the events [titlesAndOffsets] stored just
     * before: an hour long each, beginning that many milliseconds after the grant.
     */
    private fun showEvents(vararg titlesAndOffsets: Pair<String, Long>) {
        // Registered first, so the events inserted below land in the provider that home reads
        // after the grant.
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        // Switches events on through three settings pages and taps the card, which leaves the
        // permission request in the activity's shadow.
        tapCard("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", ChannelKind.GRANT_CALENDAR_PERMISSION,
            "KEY_SCREEN_FEATURE", "KEY_SCREEN_AT_A_GLANCE", "KEY_SCREEN_CALENDAR")
        // now is read after tapCard, so the offsets count from the moment of the grant and not
        // from the test's start.
        val now = System.currentTimeMillis()
        for ((title, offset) in titlesAndOffsets) {
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, 1L)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, now + offset)
                put(CalendarContract.Events.DTEND, now + offset + 3600_000L)
            })
        }
        // The user allows the calendar in the system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The last request carries the request code the activity chose, so the result passed back
        // answers the activity's own request.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** The clock row's event line once it shows [title], doing [meanwhile] before each look. */
    private fun eventLine(title: String, meanwhile: () -> Unit = {}): TextView {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        var next: TextView? = null
        TestApps.waitFor {
            // meanwhile runs before each look, so a caller can keep nudging home, for example with
            // a clock tick, until the line shows.
            meanwhile()
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
            next = list.findViewHolderForAdapterPosition(index)?.itemView?.findViewById(R.id.event_text_secondary)
            // Only the start of the text is matched, so whatever follows the title need not be
            // known.
            next?.text?.startsWith(title) == true
        }
        return next!!
    }

    @Test
    fun eventsTurnedOnShowTheNextOfTwoOnHomeOnceTheCardIsGranted() {
        // Dentist, three hours on, comes before Dinner at fourteen hours.
        showEvents("Dinner" to 14 * 3600_000L, "Dentist" to 3 * 3600_000L)
        assertEquals(View.VISIBLE, eventLine("Dentist").visibility)
    }

    @Test
    @Config(instrumentedPackages = ["app.purchase.ClockWidget"])
    fun anEventThatComesWithinTwelveHoursShowsAtTheNextClockTick() {
        // Thirteen hours away when loaded, the event does not show yet; two hours on, the clock's
        // tick finds it within the twelve hours before it.
        val now = System.currentTimeMillis()
        // Pins Robolectric's clock at now. The ClockWidget package is instrumented by this test's
        // @Config, so it reads this clock and sees the jump below.
        android.os.SystemClock.setCurrentTimeMillis(now)
        showEvents("Lunch" to 13 * 3600_000L)
        // Two hours later Lunch is 13 − 2 = 11 hours away, which is within the twelve.
        android.os.SystemClock.setCurrentTimeMillis(now + 2 * 3600_000L)
        // The events load in the background: the clock ticks until they have.
        assertEquals(View.VISIBLE, eventLine("Lunch") { app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)) }.visibility)
    }
}
