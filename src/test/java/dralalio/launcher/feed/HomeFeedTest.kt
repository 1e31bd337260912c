/*
 * Robolectric tests of the launcher's home page as built by `launcher.homeScreen` and shown by
 * HomeActivity's recycler view. Two fake apps are registered and the activity is started as HOME.
 * startHome then polls until the current screen exists and both apps are active. `layout()` idles
 * the main looper and forces a fixed 1080×1920 measure and layout, so view holders exist for the
 * visible rows. Each test compares `hsiList()` entries with the bound rows, using a row's index in
 * `hsiList()` as its adapter position. Preferences are committed synchronously and followed by
 * `layout()` so rows rebind before the asserts.
 */
package dralalio.launcher.feed

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.Anchor
import app.purchase.AppHolder
import app.purchase.AppItem
import app.purchase.ChannelKind
import app.purchase.ClockTile
import app.purchase.Fingerprint
import app.purchase.MotionEvent
import app.purchase.SectionedItem
import app.purchase.HsiType
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The home page as the component builds it and the home window shows it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeFeedTest : LauncherTest() {
    private lateinit var list: RecyclerView

    @Before
    fun startHome() {
        TestApps.register(app, "com.example.mail", "Mail")
        TestApps.register(app, "com.example.maps", "Maps")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        // The home list, filled in here for every test before any helper uses it.
        list = activity.findViewById(R.id.recycler_view)
        // The home page shows once the app list is loaded; the start checks LauncherApps' apps.
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().size == 2 }
        // Identity, not equality: the screen manager must be showing the very homeScreen object
        // the tests inspect.
        assertSame(launcher.homeScreen, launcher.screenManager.currentScreen())
        layout()
    }

    private fun layout() {
        // Idling first delivers adapter updates posted on the main looper. The EXACTLY specs then
        // fix the size, so only rows inside the 1920 px height get view holders.
        ShadowLooper.idleMainLooper()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    private fun setPref(key: String, value: Boolean) {
        // Callers pass only the suffix, for example "SHOW_CLOCK", which becomes
        // "dralalio.launcher.key.SHOW_CLOCK".
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.$key", value).commit()
        layout()
    }

    private fun clockRow(): View {
        // The index in `hsiList()` is used as the adapter position. The clock must also be laid
        // out on screen, or the `!!` below throws.
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
        assertTrue("no clock row", index >= 0)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /**
     * Only attached children are read, so app rows laid out below the 1920 px window are not
     * returned; clock, card and other holders are filtered out.
     */
    private fun appRows(): List<AppHolder> = (0 until list.childCount)
        .map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AppHolder>()

    @Test
    fun favoritesShowInTheirOrderAndATapOpensTheApp() {
        val apps = launcher.lifecycleHelper.getActiveItems().associateBy { it.componentName().packageName }
        // Inserted as Maps then Mail, the opposite of alphabetical order, so the first assert
        // shows that favorites keep their insertion order.
        launcher.dataRepository.favoritesSection.insertAll(listOf(apps.getValue("com.example.maps"), apps.getValue("com.example.mail")))
        layout()
        val rows = appRows()
        assertEquals(listOf("com.example.maps", "com.example.mail"), rows.map { (it.item as AppItem).componentName().packageName })
        // Each row's title text must equal its item's title.
        assertEquals(rows.map { it.item!!.title }, rows.map { it.title.text.toString() })
        // Below the clock.
        assertTrue(launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile } < launcher.homeScreen.hsiList().indexOfFirst { it is SectionedItem })

        rows[0].itemView.performClick()
        // Takes the intent the tap started through the application; the expected component is the
        // registered package plus ".Main".
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), started.component)

        // Labels hidden (the look setting), then Maps is uninstalled: it leaves the favorites and the home page.
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", true).commit()
        layout()
        // With labels hidden, every app row's title is GONE, not just INVISIBLE.
        assertTrue(appRows().all { it.title.visibility == View.GONE })
        TestApps.unlist("com.example.maps")
        // The package is first dropped from the fake app list and then announced as removed. The
        // favorites change asynchronously, so the test polls until one entry is left.
        TestApps.launcherApps(app).notifyPackageRemoved("com.example.maps")
        TestApps.waitFor { launcher.dataRepository.favoritesSection.getItems().size == 1 }
        layout()
        assertEquals(listOf("com.example.mail"), appRows().map { (it.item as AppItem).componentName().packageName })
    }

    @Test
    fun mostUsedAppsComeFromTheUsageHistoryWithTheirTutorialCard() {
        val apps = launcher.lifecycleHelper.getActiveItems().associateBy { it.componentName().packageName }
        val (mail, maps) = apps.getValue("com.example.mail") to apps.getValue("com.example.maps")
        launcher.dataRepository.favoritesSection.insertAll(listOf(maps))
        // Mail was opened on five of the last days, Maps twice (too few uses to rank).
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        // The history rows are written on a separate thread and `get()` blocks until all seven
        // inserts have finished. Mail gets 5 events, one per day back, and Maps gets 2, each
        // shifted 1000 ms so no timestamps collide.
        Executors.newSingleThreadExecutor().submit {
            (1..5).forEach { launcher.database.historyDao().insert(MotionEvent(now - it * day, Anchor(mail.getBinder().id, 0), 1)) }
            (1..2).forEach { launcher.database.historyDao().insert(MotionEvent(now - it * day - 1000, Anchor(maps.getBinder().id, 0), 1)) }
        }.get()
        // The home page comes into view more than two hours after the ranking at its start.
        launcher.platform.resultHolder.notifyScrollPosition(now + TimeUnit.HOURS.toMillis(3))
        // Polls until the recent section is exactly [Mail]; Maps, with only two uses, is absent.
        TestApps.waitFor { launcher.dataRepository.recentSection.getItems() == listOf(mail) }
        layout()
        val rows = launcher.homeScreen.hsiList()
        // Pinned entries come before most-used ones: Maps as PINNED, then Mail as MOST_USED.
        assertEquals(listOf(HsiType.PINNED to maps, HsiType.MOST_USED to mail),
            rows.filterIsInstance<SectionedItem>().map { it.getType() to it.item })
        assertEquals(listOf("com.example.maps", "com.example.mail"), appRows().map { (it.item as AppItem).componentName().packageName })

        // The card that explains the most-used apps shows until it is closed.
        val card = rows.indexOfFirst { it is Fingerprint && it.channel() == ChannelKind.MOST_USED_EXPLANATION }
        assertTrue(card >= 0)
        // The close button is found inside the card's own view holder, which must be laid out on
        // screen.
        list.findViewHolderForAdapterPosition(card)!!.itemView.findViewById<View>(R.id.button_close).performClick()
        layout()
        // (The update checker's cards, which the same scroll brings, stay.)
        assertTrue(launcher.homeScreen.hsiList().none { it is Fingerprint && it.channel() == ChannelKind.MOST_USED_EXPLANATION })

        // A hidden app is not shown as most used.
        launcher.dataRepository.loader.insert(mail)
        TestApps.waitFor { launcher.homeScreen.hsiList().none { it is SectionedItem && it.item == mail } }
        layout()
        assertEquals(listOf("com.example.maps"), appRows().map { (it.item as AppItem).componentName().packageName })
    }

    @Test
    fun homeShowsTheClockWithTimeAndDate() {
        val clock = clockRow().findViewById<TextView>(R.id.clock)
        assertEquals(View.VISIBLE, clock.visibility)
        // The clock shows the widget's current text, and the ":" check confirms it carries a time.
        assertEquals(launcher.clockWidget.currentText.toString(), clock.text.toString())
        assertTrue(clock.text.contains(":"))
        val date = clockRow().findViewById<TextView>(R.id.secondary_text_view)
        assertEquals(launcher.clockWidget.dateText.toString(), date.text.toString())
    }

    @Test
    fun feedPreferencesSwitchClockDateSwapAndAssistantButton() {
        // `clockRow()` is looked up again after every change, because `setPref` re-lays out the
        // list and the row may be bound to a different view.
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
        // `single` also asserts that there is exactly one ClockTile after the swap; its type
        // changes to CLOCK_SECONDARY.
        val swapped = launcher.homeScreen.hsiList().single { it is ClockTile }
        assertEquals(HsiType.CLOCK_SECONDARY, swapped.getType())
        assertEquals(View.GONE, clockRow().findViewById<View>(R.id.clock).visibility)

        // `getViewHolder()` is null while GOOGLE_BUTTON is off and appears only while it is on.
        assertNull(launcher.homeScreen.getViewHolder())
        setPref("GOOGLE_BUTTON", true)
        assertNotNull(launcher.homeScreen.getViewHolder())
        setPref("GOOGLE_BUTTON", false)
        assertNull(launcher.homeScreen.getViewHolder())
    }
}
