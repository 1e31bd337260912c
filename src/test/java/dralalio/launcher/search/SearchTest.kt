package dralalio.launcher.search

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import app.purchase.Anchor
import app.purchase.MotionEvent
import app.purchase.PurchaseRecord
import app.purchase.SetupWizardViewModel
import androidx.recyclerview.widget.RecyclerView
import common.SearchViewHolder
import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Typing in the home toolbar's search field: the search page, its results, the market row and the slash commands. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest : LauncherTest() {
    private lateinit var activity: HomeActivity
    private lateinit var search: SearchView
    private lateinit var list: RecyclerView

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            layout()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun layout() {
        ShadowLooper.idleMainLooper()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    @Before
    fun startHomeWithApps() {
        TestApps.register(app, "gmail.app", "Gmail")
        TestApps.register(app, "maps.app", "Maps")
        TestApps.register(app, "notes.app", "Notes")
        TestApps.register(app, "mastodon.app", "Mastodon")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        list = activity.findViewById(R.id.recycler_view)
        search = activity.findViewById(R.id.toolbar_search_view)
        // The app's start loads the app list.
        waitFor { offMain { launcher.lifecycleHelper.getActiveItems().size } == 4 && launcher.screenManager.currentScreen() != null }
    }

    /** Focuses the search field and types [query]; returns the result rows as (title, hint) once they are shown. */
    private fun type(query: String, expectedRows: Int): List<Pair<String, String?>> {
        focusSearch()
        search.setQuery(query, false)
        waitFor { list.adapter!!.itemCount == expectedRows + 1 && launcher.toolbarPresenter.currentScreen().let { it is SearchScreen && it.query == query } }
        return (1..expectedRows).map { position ->
            val holder = list.findViewHolderForAdapterPosition(position) as SearchViewHolder
            holder.title.text.toString() to holder.hintView.text.toString().takeIf { holder.hintView.visibility == View.VISIBLE }
        }
    }

    private fun focusSearch() {
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        assertTrue(launcher.toolbarPresenter.currentScreen() is SearchScreen)
    }

    private fun tapRow(position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun label(pkg: String) = offMain { launcher.lifecycleHelper.getActiveItems().first { it.componentName().packageName == pkg }.title }

    @Test
    fun typingListsMatchingAppsPrefixFirstAndTapStartsTheApp() {
        val rows = type("ma", expectedRows = 4)
        // "Maps" and "Mastodon" start with the query, "Gmail" holds it; the market row closes the list.
        assertEquals(listOf(label("maps.app"), label("mastodon.app"), label("gmail.app"), app.getString(R.string.all_apps_search_market_message)),
            rows.map { it.first })
        assertEquals(app.getString(R.string.search_open_hotkey), rows[0].second)
        assertNull(rows[1].second)

        tapRow(1)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("maps.app", started.component!!.packageName)
        assertEquals(Intent.ACTION_MAIN, started.action)
    }

    @Test
    fun queryWithoutMatchOffersTheMarketSearch() {
        val rows = type("zz top", expectedRows = 1)
        assertEquals(app.getString(R.string.all_apps_search_market_message), rows.single().first)
        tapRow(1)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://search?q=zz%20top", started.dataString)
    }

    @Test
    fun oneLetterMatchesByPrefixOnlyAndHiddenAppsComeLast() {
        offMain { launcher.dataRepository.loader.insert(launcher.lifecycleHelper.getActiveItems().first { it.componentName().packageName == "maps.app" }) }
        // One letter: no substring matches ("Gmail") and no market row; the hidden app follows, marked.
        val rows = type("m", expectedRows = 2)
        assertEquals(listOf(label("mastodon.app") to app.getString(R.string.search_open_hotkey),
            label("maps.app") to app.getString(R.string.search_hidden)), rows)

        // Enter opens the first result.
        search.setQuery("m", true)
        assertEquals("mastodon.app", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun emptyQueryListsTheAppsInstalledToday() {
        // Notes and Maps came today (the others' install time is unknown: 0); Maps is a favorite, so already on the home page.
        for (pkg in listOf("notes.app", "maps.app")) {
            shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).firstInstallTime = System.currentTimeMillis()
        }
        val maps = offMain { launcher.lifecycleHelper.getActiveItems().filter { it.componentName().packageName == "maps.app" } }
        launcher.dataRepository.favoritesSection.insertAll(maps)
        focusSearch()
        waitFor { list.adapter!!.itemCount == 2 }
        val row = list.findViewHolderForAdapterPosition(1) as SearchViewHolder
        assertEquals(label("notes.app"), row.title.text.toString())
        assertEquals(app.getString(R.string.search_recently_installed), row.hintView.text.toString())
    }

    @Test
    fun slashCommandChangesItsSettingAndShowsAToast() {
        focusSearch()
        assertFalse(launcher.prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false))
        search.setQuery("/RoundIcons", true)
        assertTrue(launcher.prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false))
        assertEquals("💡", ShadowToast.getTextOfLatestToast())

        // Spaces do not count: the saved weather location is forgotten.
        launcher.prefs.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.2f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 16.4f).commit()
        search.setQuery("/clear location", true)
        assertNull(launcher.weatherService.savedLocation)

        // An unknown command is no command: no toast, it is searched for, and with no match Enter opens the market.
        ShadowToast.reset()
        type("/nosuchcommand", expectedRows = 1)
        search.setQuery("/nosuchcommand", true)
        assertNull(ShadowToast.getLatestToast())
        assertEquals("market://search?q=%2Fnosuchcommand", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun resizeCommandsSetTheHomeWidgetsSize() {
        val provider = ComponentName("com.example.weather", "com.example.weather.Widget")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = provider
            minWidth = 250; minHeight = 110
            providerInfo = ActivityInfo().apply {
                packageName = provider.packageName; name = provider.className
                applicationInfo = ApplicationInfo().apply { packageName = provider.packageName }
            }
        })
        val id = launcher.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider)
        WidgetStore.addWidget(launcher, id)
        waitFor { launcher.dataRepository.header.item != null }
        focusSearch()
        // "l": drawn from the start edge (flag 0x40).
        search.setQuery("/resizex.50.l", true)
        assertEquals("💡", ShadowToast.getTextOfLatestToast())
        waitFor { offMain { launcher.database.widgetDao().getAllWidgets().single().let { it.width == 50 && it.flags and 0x40 != 0 } } }
        // A width that is no number is no command.
        ShadowToast.reset()
        search.setQuery("/resizex.half", true)
        assertNull(ShadowToast.getLatestToast())
        // "resize": the widgets' default width, which the home widget takes, and the home widget's height in pixels.
        search.setQuery("/resize.60.200", true)
        val heightDp = (200 / app.resources.displayMetrics.density).toInt()
        waitFor { offMain { launcher.database.widgetDao().getAllWidgets().single().let { it.width == 60 && it.height == heightDp } } }
    }

    @Test
    fun purchaseAndUsageCommandsWorkOnTheStoredRecordsAndNeverGrantPro() {
        val dialogs = launcher.dialogManager
        fun shown() = dialogs.currentDialog as? dralalio.launcher.dialog.ConfirmDialog
        // A purchase the server has not confirmed (no token).
        offMain { launcher.storage.repository.insertAll(listOf(PurchaseRecord("token", "pro_lifetime", 0L, "GPA.1234", null, 17))) }
        focusSearch()
        search.setQuery("/receipts", true)
        assertEquals("💡", ShadowToast.getTextOfLatestToast())
        waitFor { shown()?.message?.contains("GPA.1234") == true }

        search.setQuery("/ignoreinvalidpurchases", true)
        waitFor { offMain { launcher.storage.repository.getAll().single().isExcluded() } }
        search.setQuery("/clearpurchases", true)
        waitFor { offMain { launcher.storage.repository.getAll().isEmpty() } }
        search.setQuery("/pro0", true)
        assertFalse(launcher.storage.proStatus.isPro)
        search.setQuery("/mydeviceisrooted", true)
        assertTrue(launcher.prefs.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false))

        // The usage history: one opening of the first app.
        val first = offMain { launcher.lifecycleHelper.getItems().indexOfFirst { it != null } }
        offMain { launcher.database.historyDao().insert(MotionEvent(1000L, Anchor(first, 0), 1)) }
        search.setQuery("/usagedump", true)
        waitFor { shown()?.title?.toString() == "Usage" }
        assertTrue(shown()!!.message!!.contains(offMain { launcher.lifecycleHelper.getItems()[first]!!.label }))
        // The setup wizard again, without the first start's app list load.
        search.setQuery("/onboarding", true)
        assertTrue(dialogs.currentDialog is SetupWizardViewModel)
    }

    @Test
    fun restoreDemoAndToolbarCommandsLeaveAFreeUserFree() {
        // No restored purchase: "/2019" is no command and goes to the store search.
        type("/2019", expectedRows = 1)
        search.setQuery("/2019", true)
        assertNull(ShadowToast.getLatestToast())
        assertEquals("market://search?q=%2F2019", shadowOf(app).nextStartedActivity.dataString)
        search.setQuery("/demo", true)
        assertEquals("💡", ShadowToast.getTextOfLatestToast())
        assertFalse(launcher.storage.proStatus.isPro)
        ShadowToast.reset()
        search.setQuery("/ibims1toolbar", true)
        assertEquals("💡", ShadowToast.getTextOfLatestToast())
        assertEquals(launcher.screenManager.currentScreen()!!.getSummary() ?: "", launcher.toolbarModel().title().value)
    }

    @Test
    fun analyticsIdCommandShowsTheFirebaseInstallationId() {
        focusSearch()
        search.setQuery("/analyticsid", true)
        waitFor { (launcher.dialogManager.currentDialog as? dralalio.launcher.dialog.ConfirmDialog)?.title?.toString() == app.getString(R.string.dialog_analytics_title) }
        val id = (launcher.dialogManager.currentDialog as dralalio.launcher.dialog.ConfirmDialog).message.toString()
        assertTrue(id, id.length > 10)
    }
}
