package dralalio.launcher.glance

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.widget.TextView
import android.view.View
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
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The at-a-glance cards on home: switched on without what they need, they ask for it. */
@RunWith(RobolectricTestRunner::class)
class CalendarCardTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private lateinit var activity: Activity

    /** Starts home with the setting [key] on and taps the card of [kind]. */
    private fun tapCard(key: String, kind: ChannelKind) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.BOOT_STATE", 1).putBoolean(key, true).commit()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The clock row creates the agenda while the list lays out; its card must wait for the layout's end.
        fun layout() {
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            ShadowLooper.idleMainLooper()
        }
        var card: View? = null
        TestApps.waitFor {
            layout()
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is Fingerprint && it.channel() == kind }
            if (index >= 0) { list.scrollToPosition(index); layout() }
            card = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            card != null
        }
        card!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theCalendarCardAsksForThePermission() {
        tapCard("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", ChannelKind.GRANT_CALENDAR_PERMISSION)
        assertEquals(listOf(Manifest.permission.READ_CALENDAR),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun theLocationCardAsksAProUserForTheLocation() {
        buyPro(launcher)
        tapCard("dralalio.launcher.key.WEATHER_ENABLED", ChannelKind.ENTER_LOCATION)
        // Automatic or fixed location.
        assertTrue(launcher.dialogManager.currentDialog is SelectionDialog<*>)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun theCalendarOnboardingCardOpensTheEventsSettings() {
        tapCard("dralalio.launcher.key.FLAG_1", ChannelKind.PRO_ONBOARDING_CALENDAR)
        val dialog = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.pref_calendar_home_events), dialog.title.toString())
    }

    @Test
    fun eventsTurnedOnShowTheNextOfTwoOnHomeOnceTheCardIsGranted() {
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        val now = System.currentTimeMillis()
        for ((title, begin) in listOf("Dinner" to now + 14 * 3600_000L, "Dentist" to now + 3 * 3600_000L)) {
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, 1L)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, begin)
                put(CalendarContract.Events.DTEND, begin + 3600_000L)
            })
        }
        tapCard("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", ChannelKind.GRANT_CALENDAR_PERMISSION)
        // The user allows the calendar in the system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        var next: TextView? = null
        TestApps.waitFor {
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
            next = list.findViewHolderForAdapterPosition(index)?.itemView?.findViewById(R.id.event_text_secondary)
            next?.text?.startsWith("Dentist") == true
        }
        assertEquals(View.VISIBLE, next!!.visibility)
    }
}
