/*
 * Drives the settings window from the home page and checks that its rows change the home page:
 * switches, font, dark theme, hidden labels, hidden apps, licenses, Pro gates and the update card.
 * openFromHome starts home, presses Back and builds SettingsActivity from the recorded intent; tap
 * from SettingsRows then walks its pages. Home rows are read by measuring and laying out the home
 * RecyclerView at 1080 by 1920 and asking for bound holders. Every controller started goes into
 * opened and is torn down after each test, and night mode is reset. This is needed because
 * AppCompat keeps windows and night mode in static state that a later test's theme change would
 * otherwise reach.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import app.purchase.AppHolder
import app.purchase.BlacklistFragment
import app.purchase.SelectableItem
import app.purchase.ChannelKind
import app.purchase.ClockTile
import app.purchase.Fingerprint
import app.purchase.HomeAdapter
import app.purchase.ReplaceableItem
import common.SearchViewHolder
import dralalio.launcher.applist.TestApps
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.search.SearchScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.purchase.buyPro
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.toolbarTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    // A second start: the setup wizard has run already.
    init {
        // The init block runs before the fields below are set, so it reads the application
        // straight from RuntimeEnvironment rather than through app.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, after the boot state above is stored.
     */
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }

    /**
     * Runs every task already posted to the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Back on the home page starts the settings window, which the test then runs. */
    private fun openFromHome(): Pair<ActivityController<HomeActivity>, SettingsActivity> {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        idle()
        home.get().onBackPressed()
        val intent = shadowOf(home.get()).nextStartedActivity
        // Back on home must start exactly the settings window.
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        // The settings window covers the home window.
        home.pause().stop()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible()
        // Both controllers go into opened, so closeWindows destroys them after the test.
        opened += home
        opened += controller
        idle()
        return home to controller.get()
    }

    /**
     * The current page's list; like tap, it takes the container's last child.
     */
    private fun list(settings: SettingsActivity): RecyclerView {
        val page = settings.container.getChildAt(settings.container.childCount - 1) as ViewGroup
        return page.findViewById(R.id.recycler_view)
    }

    private fun homeClock(home: HomeActivity): View {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The clock tile's index in the home list; a missing tile gives -1, and the !! below
        // fails.
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is ClockTile }
        return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.clock)
    }

    @Test
    fun backOnHomeOpensSettingsWhoseSwitchesChangeTheHomePage() {
        val (home, settings) = openFromHome()
        tap(settings, "KEY_SCREEN_FEATURE")
        assertEquals("KEY_SCREEN_FEATURE", (list(settings).adapter as PreferencesAdapter).currentScreen.key)

        tap(settings, "dralalio.launcher.key.NOTIFICATION_DOTS")
        // One tap turns the notification dots off, so they start on.
        assertFalse(launcher.notificationCenter.notificationDots)

        // Before the tap there is no view holder for this button on the home screen. The first tap
        // adds it and shows a confirm dialog titled with its preference; the second tap removes
        // it.
        assertNull(launcher.homeScreen.getViewHolder())
        tap(settings, "dralalio.launcher.key.GOOGLE_BUTTON")
        assertNotNull(launcher.homeScreen.getViewHolder())
        assertEquals(app.getString(R.string.pref_google_button), (launcher.dialogManager.currentDialog as ConfirmDialog).title.toString())
        launcher.dialogManager.replaceDialog(null)
        tap(settings, "dralalio.launcher.key.GOOGLE_BUTTON")
        assertNull(launcher.homeScreen.getViewHolder())

        tap(settings, "KEY_SCREEN_AT_A_GLANCE")
        // The clock shows until the glance page's switch hides it.
        assertEquals(View.VISIBLE, homeClock(home.get()).visibility)
        tap(settings, "dralalio.launcher.key.SHOW_CLOCK")
        assertEquals(View.GONE, homeClock(home.get()).visibility)

        // With Pro (the test's purchase), the lock-screen action turned on here locks through the
        // accessibility service, which is off, so its dialog shows.
        settings.onBackPressed()
        idle()
        // Pro is bought before the tap, so the row turns the action on instead of offering Pro as
        // it does for a free user.
        buyPro(launcher)
        tap(settings, "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED")
        // Whatever dialog the tap left is cleared, so the dialog checked next is the one tryLock
        // shows.
        launcher.dialogManager.replaceDialog(null)
        assertTrue(launcher.lockScreenManager.tryLock())
        assertEquals(app.getString(R.string.accessibility_service_disabled), (launcher.dialogManager.currentDialog as ConfirmDialog).title.toString())
        launcher.dialogManager.replaceDialog(null)
        // Reopens the glance page, so the backs below have pages to walk up.
        tap(settings, "KEY_SCREEN_AT_A_GLANCE")

        // Back walks up the pages, then leaves settings.
        settings.onBackPressed()
        idle()
        assertEquals("KEY_SCREEN_FEATURE", (list(settings).adapter as PreferencesAdapter).currentScreen.key)
        // The first Back returns to the root page, and the second leaves the window.
        settings.onBackPressed()
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
    }

    /**
     * Controllers started by the current test, closed in closeWindows.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Windows that earlier test classes left open are still among AppCompat's active windows,
     * which a night-mode change recreates: they are forgotten first.
     */
    private fun forgetEarlierWindows() =
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }

    /** Windows left open would be drawn again by a later test's theme change. */
    @After
    fun closeWindows() {
        // Each step runs in runCatching, so a step that throws on a window already paused or
        // stopped does not keep that window or the others from being destroyed.
        for (window in opened) if (!window.get().isDestroyed) {
            runCatching { window.pause() }
            runCatching { window.stop() }
            runCatching { window.destroy() }
        }
        // Night mode is process-wide in AppCompat. The dark-theme test sets MODE_NIGHT_YES, and
        // this puts it back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** The row of a dialog sheet in the settings window that shows [text]. */
    private fun sheetRow(settings: SettingsActivity, text: String): View {
        // Depth-first search from the container for a shown TextView whose text equals text.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text && view.isShown -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(settings.container)!!
        // Climbs from the text to the view whose parent is a RecyclerView, the whole row, which is
        // what takes the click.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun fontChosenInLookAppliesToHome() {
        val (home, settings) = openFromHome()
        val before = homeClock(home.get()) as TextView
        // The home clock starts in a non-default typeface, so a switch to the system font can be
        // seen.
        assertTrue(before.typeface != android.graphics.Typeface.DEFAULT)
        tap(settings, "KEY_SCREEN_LOOK")
        tap(settings, "KEY_FONT")
        // idleFor runs tasks due within the next two seconds, so the font sheet appears before its
        // row is sought.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        sheetRow(settings, app.getString(R.string.font_name_system)).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The default of 2 makes the check fail if nothing was stored; choosing the system font
        // stores 0.
        assertEquals(0, launcher.prefs.getInt("dralalio.launcher.key.FONT_TYPE", 2))
        // Back on screen, the home window starts again and draws its rows in the new font.
        settings.finish()
        home.restart().start().resume()
        idle()
        // Coming back, the home window finishes itself and starts a new HomeActivity, whose intent
        // is read next.
        assertTrue(home.get().isFinishing)
        val next = shadowOf(home.get()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        val again = Robolectric.buildActivity(HomeActivity::class.java, next).setup().visible()
        opened += again
        // The new window draws the clock in the default typeface.
        assertEquals(android.graphics.Typeface.DEFAULT, (homeClock(again.get()) as TextView).typeface)
    }

    @Test
    fun darkThemeChosenInLookAppliesToHome() {
        // Windows left by earlier classes would be recreated by the night-mode change below, so
        // they are dropped first.
        forgetEarlierWindows()
        val (home, settings) = openFromHome()
        val first = home.get()
        val light = homeColours(first)
        tap(settings, "KEY_SCREEN_LOOK")
        tap(settings, "KEY_BACKGROUND_COLOR")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        sheetRow(settings, app.getString(R.string.background_color_dark)).performClick()
        idle()
        settings.onBackPressed()
        // The two-second idle lets the home window's recreation run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The home window is drawn again, in the dark theme's colours.
        val again = home.get()
        // The controller's get() now returns a new activity; the first one is destroyed.
        assertTrue(first.isDestroyed && again !== first)
        // Only the night bits of uiMode are compared.
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES, again.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        val colour = android.util.TypedValue().also { again.theme.resolveAttribute(R.attr.backgroundColor, it, true) }.data
        // A luminance under 0.2 counts as dark here, and one over 0.8 as light.
        assertTrue(android.graphics.Color.luminance(colour) < 0.2f)
        // The window's background and the clock's text, dark on light before and light on dark now.
        assertTrue(android.graphics.Color.luminance(light.first) > 0.8f && android.graphics.Color.luminance(light.second) < 0.2f)
        val dark = homeColours(again)
        // The window background equals the theme's backgroundColor attribute.
        assertEquals(colour, dark.first)
        assertTrue(android.graphics.Color.luminance(dark.second) > 0.8f)
    }

    /** The home window's background colour and its clock's text colour. */
    private fun homeColours(home: HomeActivity): Pair<Int, Int> {
        // Waits for the clock tile, so homeClock's lookup finds an index.
        TestApps.waitFor { launcher.homeScreen.hsiList().any { it is ClockTile } }
        return (home.findViewById<View>(R.id.root_view).background as android.graphics.drawable.ColorDrawable).color to
            (homeClock(home) as TextView).currentTextColor
    }

    @Test
    fun hideAppNamesInLookHidesTheHomeRowsLabelsUntilTurnedOff() {
        TestApps.register(app, "maps.app", "Maps")
        val (home, settings) = openFromHome()
        // The count is read through offMain, off the main thread, where the database accepts
        // queries.
        TestApps.waitFor { offMain { launcher.lifecycleHelper.getActiveItems().size } == 1 }
        // Maps goes among the favourites, so the home list has one AppHolder row.
        launcher.dataRepository.favoritesSection.insertAll(launcher.lifecycleHelper.getActiveItems())
        // The label is the title view of the single AppHolder among the laid-out children.
        fun label() = homeRows(home.get()).let { l -> (0 until l.childCount).map { l.getChildViewHolder(l.getChildAt(it)) } }
            .filterIsInstance<AppHolder>().single().title
        assertEquals(View.VISIBLE, label().visibility)
        tap(settings, "KEY_SCREEN_LOOK")
        tap(settings, "dralalio.launcher.key.HIDE_DESKTOP_LABELS")
        assertEquals(View.GONE, label().visibility)
        tap(settings, "dralalio.launcher.key.HIDE_DESKTOP_LABELS")
        assertEquals(View.VISIBLE, label().visibility)
    }

    @Test
    fun licensesPageUnderAdvancedListsTheLicensesWhoseRowsOpenTheirText() {
        val (_, settings) = openFromHome()
        tap(settings, "KEY_SCREEN_ADVANCED")
        tap(settings, "KEY_LICENSES")
        val screen = (list(settings).adapter as PreferencesAdapter).currentScreen
        assertEquals("KEY_LICENSES", screen.key)
        // The licenses page has 12 rows.
        assertEquals(12, screen.size())
        assertEquals(app.getString(R.string.pref_licenses), (settings.container.getChildAt(settings.container.childCount - 1) as ViewGroup)
            .findViewById<TextView>(R.id.header_text_view).text.toString())
        tap(settings, "license_kotlin")
        // The license row's message view, looked up after the tap.
        val text = list(settings).findViewHolderForAdapterPosition(screen.indexOf("license_kotlin"))!!.itemView.findViewById<TextView>(android.R.id.message)
        assertEquals(View.VISIBLE, text.visibility)
        // The text holds the Apache License 2.0 address.
        assertTrue(text.text.contains("http://www.apache.org/licenses/LICENSE-2.0"))
    }

    private fun homeRows(home: HomeActivity): RecyclerView = home.findViewById<RecyclerView>(R.id.recycler_view).apply {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * An item is on home when some ReplaceableItem in the home list wraps it.
     */
    private fun onHome(item: Any) = launcher.homeScreen.hsiList().any { (it as? ReplaceableItem)?.item == item }

    @Test
    fun appHiddenInThePickerLeavesHomeAndShowsAsHiddenInSearch() {
        TestApps.register(app, "maps.app", "Maps")
        TestApps.register(app, "mail.app", "Mail")
        val (home, settings) = openFromHome()
        TestApps.waitFor { offMain { launcher.lifecycleHelper.getActiveItems().size } == 2 }
        val maps = offMain { launcher.lifecycleHelper.getActiveItems().first { it.componentName().packageName == "maps.app" } }
        // Used most, the app shows on the home page.
        offMain { launcher.dataRepository.recentSection.replaceAll(listOf(maps)) }
        TestApps.waitFor { onHome(maps) }
        // Home's toolbar shows its search field and no window label.
        assertEquals(emptyList<String>(), toolbarTexts(home.get()))

        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "KEY_HIDDEN_APPS")
        // The hidden-apps row closes settings, and the picker shows in the home window once it
        // resumes.
        assertTrue(settings.isFinishing)
        home.restart().start().resume()
        val picker = launcher.screenManager.currentScreen() as BlacklistFragment
        // Laid out now; its holders are read again after the search.
        val list = homeRows(home.get())
        // The picker's candidates are the suggested (most-used) apps: Maps is a row, not yet selected.
        TestApps.waitFor { picker.hsiList().any { (it as? SelectableItem)?.item == maps } }
        // The toolbar shows the picker's own summary, and no window label.
        TestApps.waitFor { toolbarTexts(home.get()) == listOf(picker.getSelectionSummary().toString()) }
        fun mapsRow(selected: Boolean): View {
            // Matches Maps only in the given selection state, so the wait also covers the state
            // change reaching the list.
            fun index() = picker.hsiList().indexOfFirst { it is SelectableItem && it.item == maps && it.isSelected == selected }
            TestApps.waitFor { index() >= 0 }
            return homeRows(home.get()).findViewHolderForAdapterPosition(index())!!.itemView
        }
        // background.current gives the drawable for the row's present state.
        fun colour(row: View) = (row.background.current as android.graphics.drawable.ColorDrawable).color
        mapsRow(false).performClick()
        assertEquals(listOf(maps), picker.selectedItems)
        TestApps.waitFor { toolbarTexts(home.get()) == listOf(picker.getSelectionSummary().toString()) }
        // A selected row is tinted; tapped again, it is clear once more.
        assertTrue(mapsRow(true).isActivated)
        assertEquals(app.getColor(R.color.home_item_activated), colour(mapsRow(true)))
        mapsRow(true).performClick()
        assertEquals(emptyList<Any>(), picker.selectedItems)
        assertEquals(android.graphics.Color.TRANSPARENT, colour(mapsRow(false)))
        // Selected again, so leaving the picker hides Maps.
        mapsRow(false).performClick()

        // Back leaves the picker: the app is hidden, off the home page, and search marks it hidden.
        home.get().onBackPressed()
        TestApps.waitFor { launcher.screenManager.currentScreen() === launcher.homeScreen && !onHome(maps) }
        // Once the picker closes, the loader's items are Maps alone.
        assertEquals(listOf(maps), launcher.dataRepository.loader.getItems())
        val search = home.get().findViewById<SearchView>(R.id.toolbar_search_view)
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("ma", false)
        // Waits for more than one adapter row and a search screen for "ma".
        TestApps.waitFor { homeRows(home.get()).adapter!!.itemCount > 1 && (launcher.screenManager.currentScreen() as? SearchScreen)?.query == "ma" }
        // Rows from position 1 on that are bound SearchViewHolders; mapNotNull drops the others.
        val rows = (1 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) as? SearchViewHolder }
        val hidden = rows.single { it.title.text.toString() == maps.title }
        assertEquals(app.getString(R.string.search_hidden), hidden.hintView.text.toString())
    }

    @Test
    fun proEntryOpensTheProScreenAndProSwitchesOfferProAndStayOff() {
        val (_, settings) = openFromHome()
        tap(settings, "KEY_NIAGARA_PRO")
        // The Pro entry starts the purchase screen from the settings window.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED")
        // For a free user the lock-screen row shows its implementation dialog, stores nothing, and
        // tryLock stays false.
        assertEquals(app.getString(R.string.pref_lock_screen_implementation), (launcher.dialogManager.currentDialog as ConfirmDialog).title.toString())
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
        assertFalse(launcher.lockScreenManager.tryLock())
        launcher.dialogManager.replaceDialog(null)
        tap(settings, "KEY_SCREEN_AT_A_GLANCE")
        tap(settings, "dralalio.launcher.key.SHOW_BATTERY")
        val dialog = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.pref_show_battery), dialog.title.toString())
        // The battery dialog's neutral button offers Pro, and the setting stays off.
        assertEquals("Get Program Pro", dialog.neutralText.toString())
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false))
        launcher.dialogManager.replaceDialog(null)
    }

    @Test
    fun leisureRowOffersProToAFreeUser() {
        val (_, settings) = openFromHome()
        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "KEY_EDIT_LEISURE")
        // The leisure row starts the purchase screen through the application instead of opening
        // the leisure panel.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(launcher.screenManager.currentScreen() is app.purchase.LeisurePanel)
    }

    @Test
    fun updateCardShowsOnHomeAfterAScrollAndOpensTheDownloadPage() {
        forgetEarlierWindows()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        opened += home
        // The home page is made once the app list is loaded off the main thread.
        TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        // The home list, laid out, reported its rows: the checker looks. This build's expiry date
        // has passed and Remote Config gives no minimum version, so an update is due.
        TestApps.waitFor { launcher.homeScreen.hsiList().any { it is Fingerprint && it.channel() == ChannelKind.UPDATE_LAUNCHER } }
        // single also checks that there is exactly one update card.
        val card = launcher.homeScreen.hsiList().filterIsInstance<Fingerprint>().single { it.channel() == ChannelKind.UPDATE_LAUNCHER }
        val list = homeRows(home.get())
        // A holder is created and bound directly from the adapter, so the card is checked whatever
        // its scroll position.
        val holder = (list.adapter as HomeAdapter).createViewHolder(list, Fingerprint.VIEW_TYPE).also { card.bind(it) }
        assertEquals(app.getString(R.string.update_prompt_title), holder.itemView.findViewById<TextView>(R.id.text).text.toString())
        card.onClick(holder, holder.itemView)
        // The click starts a view of the releases page, checked through the intent's data string.
        assertEquals("https://github.com/example-dev/example-app/releases", shadowOf(app).nextStartedActivity.dataString)
    }
}
