/*
 * Drives the home activity under Robolectric against a test calendar provider and a local forecast
 * server, then reads the clock row and the agenda sheet the row opens. Each test stores events, or
 * weather preferences and a cache file, before it starts home. It then polls with awaitUntil: the
 * main looper idles and the list is laid out by hand at 1080 by 1920 until the wanted state shows,
 * and the test compares the visible texts. setUp registers the provider first and the data is
 * written before startHome, because home reads both as it starts. The server is closed after each
 * test.
 */
package dralalio.launcher.glance

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.Agenda
import app.purchase.CalendarAdapter
import app.purchase.ClockTile
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.buyPro
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.weather.ForecastServer
import dralalio.launcher.weather.WeatherProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Locale

/**
 * The clock row's agenda: events in the calendar provider and the forecast of a fixed location,
 * from the home start. Times follow the real clock, which the calendar code reads.
 */
@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    // A second start: the setup wizard has run already.
    init {
        // Runs in the constructor, before setUp and any home start. commit writes synchronously,
        // so the stored value is already there when HomeActivity reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private val server = ForecastServer()
    /**
     * Taken once when the test instance is built. Event begins and cache times are offsets from
     * this value, so a test keeps one fixed reference while the real clock runs on.
     */
    private val now = System.currentTimeMillis()
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
        // Granted before any home start, so the calendar code can query the provider registered on
        // the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Registers TestCalendarProvider under the calendar authority, so the test's inserts and
        // the launcher's queries through the content resolver both reach it.
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Inserts one event an hour long into calendar 1 unless another calendar is given. The filter
     * test uses calendars 2 and 3 to tell the two events apart.
     */
    private fun insert(title: String, begin: Long, calendar: Long = 1) = app.contentResolver.insert(
        CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, begin + HOUR)
        })

    private fun startHome() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        list = activity.findViewById(R.id.recycler_view)
        layout(list)
    }

    private fun layout(view: View) {
        // Runs posted main-thread work first, so adapter changes are in the list before it
        // measures. Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind
        // view holders without a real window.
        ShadowLooper.idleMainLooper()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * Polls condition every 20 ms for up to 10 s of real time and idles the main looper between
     * checks, so results posted by background loads get delivered. Past the deadline the assertion
     * fails with "timed out".
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun clockRow(): View {
        var row: View? = null
        awaitUntil {
            layout(list)
            // The index comes from the launcher's home item list, not from the view, and is -1
            // while no ClockTile is in that list. findViewHolderForAdapterPosition then gives null
            // and the poll goes on.
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
            row = list.findViewHolderForAdapterPosition(index)?.itemView
            row != null
        }
        return row!!
    }

    /** Opens the agenda from the clock row and gives the texts of its rows with [id], in order. */
    private fun openAgenda(): RecyclerView {
        // The click opens the dialog. Waiting on currentDialog makes sure the sheet's model exists
        // before its views are searched for.
        clockRow().findViewById<View>(R.id.agenda_container).performClick()
        awaitUntil { launcher.dialogManager.currentDialog is Agenda.AgendaModel }
        var sheet: RecyclerView? = null
        // The sheet is not part of the home list, so the whole window is searched from the root
        // view for the RecyclerView whose adapter is a CalendarAdapter.
        awaitUntil { sheet = find(list.rootView) { it is RecyclerView && it.adapter is CalendarAdapter } as RecyclerView?; sheet != null }
        layout(sheet!!)
        return sheet!!
    }

    /**
     * Depth-first search that tests each view before its children and returns the first match in
     * child order, or null when nothing matches.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * Only children the RecyclerView has laid out are looked at. Rows without a view of id, or
     * with that view hidden, are skipped, so the result can be shorter than the agenda.
     */
    private fun texts(sheet: RecyclerView, id: Int) = (0 until sheet.childCount)
        .mapNotNull { sheet.getChildAt(it).findViewById<TextView>(id) }
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    @Test
    fun insertedEventsAppearInOrderInTheAgendaAndTheNextOneOnHome() {
        // The later event is inserted first, so the order checked below must come from the begin
        // times and not from the insert order.
        insert("Dinner", now + 14 * HOUR)
        insert("Dentist", now + 3 * HOUR)
        startHome()
        // nextEntry becomes non-null once the adapter has loaded the events in the background.
        awaitUntil { launcher.agendaAdapter.events.nextEntry != null }

        val next = clockRow().findViewById<TextView>(R.id.event_text_secondary)
        assertEquals(View.VISIBLE, next.visibility)
        // Dentist, three hours away, comes before Dinner at fourteen hours, so it is the next
        // event. Only the title before the bullet is checked.
        assertTrue(next.text.toString(), next.text.startsWith("Dentist • "))

        // An event that runs past midnight (Dentist, from 20:00 UTC on) is listed per day as "Dentist (1/2)".
        val titles = texts(openAgenda(), R.id.header_text_view).map { it.substringBefore(" (") }
            .filter { it == "Dentist" || it == "Dinner" }.distinct()
        // distinct() folds the per-day parts of one event into a single title and keeps the order
        // in which each title first appears.
        assertEquals(listOf("Dentist", "Dinner"), titles)
    }

    @Test
    fun filteredCalendarsAreLeftOutUnlessTheFilterIsMalformed() {
        // Two calendars are used, so the filter can drop one and keep the other.
        insert("Work", now + HOUR, calendar = 2)
        insert("Gym", now + 2 * HOUR, calendar = 3)
        fun titles() = launcher.calendarManager.getEventsForDays(2).map { it.title }
        assertEquals(listOf("Work", "Gym"), titles())
        // With calendar 2 filtered out, only Gym from calendar 3 remains.
        launcher.calendarManager.saveCalendarFilter(listOf(2))
        assertEquals(listOf("Gym"), titles())
        // A stored list that does not parse reads as no filter: every calendar shows.
        launcher.prefs.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", "2,").commit()
        assertEquals(listOf("Work", "Gym"), titles())
    }

    /** A Pro user (the test's own billing call) with weather on and a fixed location. */
    private fun setLocation() = buyPro(launcher).let { launcher.prefs.edit() }
        .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)
        .putString(WeatherProvider.KEY_SERVER_URL, server.baseUrl)
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.5f)
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 9.25f)
        .commit()

    /**
     * Writes forecast JSON into the cache directory, with times in seconds from now, and backdates
     * the file's modified time by ageHours. For example, ageHours 13 sets the modified time to now
     * minus 46,800,000 ms.
     */
    private fun writeCache(ageHours: Long) = File(app.cacheDir, "weather").apply {
        val seconds = now / 1000
        writeText("""{"currently":{"time":$seconds,"temperature":25},
            "daily":{"data":[{"time":$seconds,"temperatureHigh":30,"temperatureLow":20}]}}""")
        setLastModified(now - ageHours * HOUR)
    }

    @Test
    fun aStaleCacheIsDeletedAndAFailedDownloadLeavesNoForecast() {
        setLocation()
        // The cache is thirteen hours old, so home deletes it and asks the server.
        val cache = writeCache(ageHours = 13)
        startHome()
        // No forecast is set on the server in this test. The sleep and the idle let the failed
        // download's result reach the main thread before the checks.
        awaitUntil { server.requests.isNotEmpty() }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        // weather itself is non-null once home has made it; only its data stays null.
        assertNull(launcher.agendaAdapter.weather!!.weatherData)
        assertFalse(cache.exists())
        assertEquals(emptyList<String>(), texts(openAgenda(), R.id.temperature_text_view))
    }

    @Test
    fun aCacheYoungerThanTwoHoursIsShownWithoutAskingTheServer() {
        setLocation()
        // One hour old, within the two hours named in the test.
        writeCache(ageHours = 1)
        startHome()
        awaitUntil { launcher.agendaAdapter.weather!!.weatherData != null }
        // The cache's Celsius high of 30 and low of 20 show in Fahrenheit under the US locale: 30
        // × 9/5 + 32 = 86 and 20 × 9/5 + 32 = 68.
        assertEquals(listOf("86° / 68°"), texts(openAgenda(), R.id.temperature_text_view))
        // An empty request list shows the forecast came from the cache alone.
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun fixedLocationGetsTheForecastIntoTheAgendaHeader() {
        val seconds = now / 1000
        server.forecast = """{"currently":{"time":$seconds,"icon":"clear-day","temperature":21},
            "hourly":{"data":[{"time":${seconds + 3600},"icon":"rain","temperature":19,"precipProbability":0.6}]},
            "daily":{"data":[{"time":$seconds,"icon":"rain","temperatureHigh":20,"temperatureLow":10}]}}"""
        setLocation()
        startHome()
        awaitUntil { launcher.agendaAdapter.weather!!.weatherData != null }

        // The stored coordinates go into the path as lat,long, followed by SI units and the
        // language of the US locale.
        assertEquals("/forecast/48.5,9.25?units=si&lang=en", server.requests.single())
        // US units: today's high and low in degrees Fahrenheit in the day's header.
        assertEquals(listOf("68° / 50°"), texts(openAgenda(), R.id.temperature_text_view))
    }

    companion object {
        /**
         * Milliseconds in one hour.
         */
        private const val HOUR = 3600_000L
    }
}
