/*
 * Tests the launch history end to end on the home window. Taps from search results and from home
 * rows are stored in the history database. Rebuilding the home activity, which runs the ranking,
 * must show the most-used apps in order of launch count. Finally, Settings must open the
 * hidden-apps picker offering those apps. `open()` moves Robolectric's clock 15 minutes after each
 * tap, so every tap counts as a separate launch. `storedLaunches` maps each history event's anchor
 * id back to a package name.
 */
package dralalio.launcher.feed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AppHolder
import app.purchase.AppItem
import app.purchase.BlacklistFragment
import app.purchase.SelectableItem
import common.SearchViewHolder
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.search.SearchScreen
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * Every launch is stored; the most-used apps on home and the hidden-apps picker follow the launches.
 * The logger and the ranking (app.purchase) read Robolectric's clock, which the test moves on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.purchase"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchHistoryTest : LauncherTest() {
    /**
     * The same controller is kept so tests can recreate, pause and restart one activity.
     */
    private lateinit var home: ActivityController<HomeActivity>

    @Before
    fun startHome() {
        TestApps.register(app, "com.example.mail", "Mail")
        TestApps.register(app, "com.example.notes", "Notes")
        TestApps.register(app, "com.example.maps", "Maps")
        home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().size == 3 }
    }

    /**
     * Every call idles the main looper and lays the list out again at 1080×1920, so rows reflect
     * the latest data.
     */
    private fun list(): RecyclerView = home.get().findViewById<RecyclerView>(R.id.recycler_view).apply {
        shadowOf(Looper.getMainLooper()).idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun rows(): List<AppHolder> = list().let { list ->
        (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AppHolder>()
    }

    /**
     * Null for holders without an AppItem, which `mapNotNull` then drops.
     */
    private fun AppHolder.pkg() = (item as? AppItem)?.componentName()?.packageName

    private fun storedLaunches(): List<String> = offMain {
        val apps = launcher.lifecycleHelper.getItems()
        // Reads every stored event, from 0 to Long.MAX_VALUE. Each event's anchor id must be a key
        // in `getItems()`, or the `!!` throws.
        launcher.database.historyDao().eventsBetween(0L, Long.MAX_VALUE).map { apps[it.anchor.id]!!.componentName().packageName }
    }

    /** Taps [pkg]'s row, checks that the app starts, and lets a quarter of an hour pass (launches closer count once). */
    private fun open(pkg: String) {
        rows().first { it.pkg() == pkg }.itemView.performClick()
        assertEquals(pkg, shadowOf(app).nextStartedActivity.component!!.packageName)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
    }

    private fun openFromSearch(query: String, pkg: String) {
        val search = home.get().findViewById<SearchView>(R.id.toolbar_search_view)
        // The query field is focused first; `setQuery(query, false)` types without submitting. The
        // poll then waits for a SearchScreen with that query and a search row for the package.
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery(query, false)
        TestApps.waitFor { (launcher.screenManager.currentScreen() as? SearchScreen)?.query == query && rows().any { it is SearchViewHolder && it.pkg() == pkg } }
        open(pkg)
    }

    /** The home window is made again (the ranking runs when it is created): its app rows come in the order [expected]. */
    private fun homeAgainShows(vararg expected: String) {
        // Back leaves a search screen before the recreate, so the rebuilt window opens on home.
        if (launcher.screenManager.currentScreen() !== launcher.homeScreen) home.get().onBackPressed()
        home.recreate()
        try {
            TestApps.waitFor { launcher.screenManager.currentScreen() === launcher.homeScreen && rows().mapNotNull { it.pkg() } == expected.toList() }
        } catch (e: AssertionError) {
            // If polling times out, this assert fails again with the expected and actual order in
            // its message.
            assertEquals(expected.toList(), rows().mapNotNull { it.pkg() })
        }
    }

    @Test
    fun launchesFromSearchAndHomeAreStoredAndRankTheMostUsedApps() {
        // 4 Notes launches and 3 Mail launches make 7 stored events, so Notes ranks first.
        repeat(4) { openFromSearch("notes", "com.example.notes") }
        repeat(3) { openFromSearch("mail", "com.example.mail") }
        TestApps.waitFor { storedLaunches().size == 7 }
        assertEquals(listOf(4, 3), listOf("com.example.notes", "com.example.mail").map { pkg -> storedLaunches().count { it == pkg } })
        homeAgainShows("com.example.notes", "com.example.mail")

        // Mail opened three more times from its home row goes first.
        repeat(3) { open("com.example.mail") }
        TestApps.waitFor { storedLaunches().size == 10 }
        homeAgainShows("com.example.mail", "com.example.notes")

        // Settings › Features › Hidden apps offers the most-used apps.
        home.get().onBackPressed()
        val intent = shadowOf(home.get()).nextStartedActivity
        home.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible()
        // Preferences are tapped by key, going to Features and then Hidden apps.
        tap(settings.get(), "KEY_SCREEN_FEATURE")
        tap(settings.get(), "KEY_HIDDEN_APPS")
        settings.pause().stop().destroy()
        home.restart().start().resume()
        // After Settings closes and home restarts, the current screen must be the picker, or the
        // cast throws.
        val picker = launcher.screenManager.currentScreen() as BlacklistFragment
        // Calling `list()` inside the poll keeps idling and laying out until selectable rows
        // appear. Maps was never launched, so only Mail and Notes are offered, with none hidden.
        TestApps.waitFor { list(); picker.hsiList().any { it is SelectableItem } }
        assertEquals(setOf("com.example.mail", "com.example.notes"),
            picker.hsiList().filterIsInstance<SelectableItem>().map { (it.item as AppItem).componentName().packageName }.toSet())
        assertEquals("0 of 2 hidden", picker.getSelectionSummary().toString())
    }
}
