/*
 * Tests the home widget row through HomeActivity, a shadowed AppWidgetManager and the launcher's
 * widget database. install registers a provider, and a widget is then bound in one of three ways:
 * stored straight into the database, allocated through the home host, or chosen in the picker and
 * passed through the system bind request. widgetView finds the widget's AppWidgetHostView in the
 * home list. The tests then drive the details popup, the resize sheet, fill-screen, replace,
 * remove and the at-a-glance settings rows. They check layout widths and the rows stored by
 * widgetDao, which are read on Dispatchers.IO.
 */
package dralalio.launcher.glance

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import app.purchase.Anchor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.IconScaler
import dralalio.launcher.widget.WidgetData
import dralalio.launcher.widget.WidgetHolder
import dralalio.launcher.widget.WidgetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLooper
import android.app.Activity
import android.widget.SeekBar
import app.purchase.DetailsDialogModel
import app.purchase.ScreenType
import app.purchase.WidgetResizeDialog
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import org.junit.Assert.assertFalse
import org.robolectric.android.controller.ActivityController

/** A widget bound to the launcher's host shows on home, takes a new width and is removed. */
@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest : dralalio.launcher.LauncherTest() {
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var activity: HomeActivity
    private lateinit var list: RecyclerView
    /**
     * The provider every test installs, unless it asks for the clock one.
     */
    private val provider = ComponentName("com.example.weather", "com.example.weather.Widget")

    private fun layout() {
        ShadowLooper.idleMainLooper()
        // The home window's own width: the widget is sized at the row's first layout.
        val width = activity.window.decorView.width
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, width, 1920)
        // A second idle lets work posted during the layout, such as the widget's sizing, run
        // before the caller reads widths.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls every 20 ms for up to 10 s of real time and idles the main looper between checks. Past
     * the deadline it fails with "timed out".
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The widget's view in its home row, or null while no widget row shows. */
    private fun widgetView(): AppWidgetHostView? {
        // Lays out first, so the widget row's holder is current. The host view is the container's
        // first child, or null while none is attached.
        layout()
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is WidgetHolder }
        if (index < 0) return null
        val container = (list.findViewHolderForAdapterPosition(index) as? WidgetHolder.ViewHolder)?.container ?: return null
        return container.getChildAt(0) as AppWidgetHostView?
    }

    private val clock = ComponentName("com.example.clock", "com.example.clock.Widget")

    /**
     * Registers one installed provider, with fixed minimum and resize sizes and a label, and
     * returns the shadow so tests can bind ids to that provider.
     */
    private fun install(provider: ComponentName = this.provider): ShadowAppWidgetManager {
        val info = AppWidgetProviderInfo().apply {
            this.provider = provider
            minWidth = 250; minHeight = 110; minResizeWidth = 120; minResizeHeight = 60
            providerInfo = ActivityInfo().apply {
                packageName = provider.packageName; name = provider.className
                applicationInfo = ApplicationInfo().apply { packageName = provider.packageName }
                nonLocalizedLabel = "Weather"
            }
        }
        return shadowOf(AppWidgetManager.getInstance(app)).also { it.addInstalledProvider(info) }
    }

    private fun startHome() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        this.home = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible()
        activity = this.home.get()
        list = activity.findViewById(R.id.recycler_view)
        // The home page is made once the app list has loaded off the main thread: not before.
        awaitUntil { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
    }

    @Test
    fun aStoredWidgetIsBackOnHomeAtItsStoredWidth() {
        // The widget is stored before home starts, so home loads it from the database.
        val id = storeWidget(install())
        startHome()
        awaitUntil { widgetView() != null }
        assertEquals(id, widgetView()!!.appWidgetId)
        val container = widgetView()!!.parent as View
        // Half of the row's width, less the widget's padding.
        val padding = app.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2
        // The stored width of 50 is a percent of the row. For example, a 1000 px container with 40
        // px of padding gives (1000 − 40) / 2 = 480.
        assertEquals((container.width - padding) / 2, widgetView()!!.layoutParams.width)
    }

    @Test
    fun boundWidgetShowsOnHomeTakesANewWidthAndIsRemoved() {
        val widgets = install()
        startHome()

        // The id is allocated from the launcher's own host and bound through the shadow, as the
        // system would do. addWidget then puts the widget on home.
        val id = launcher.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider)
        WidgetStore.addWidget(launcher, id)
        awaitUntil { widgetView() != null }
        val view = widgetView()!!
        assertEquals(id, view.appWidgetId)
        val full = view.layoutParams.width
        assertTrue(full > 0)

        // Half the width: the row is bound again at the new size, which is kept.
        val tile = launcher.dataRepository.header.item as IconScaler
        // setWidthPercent takes a percent of the full width and saveWidgetSize stores it.
        // updateMediaWidget then binds the home row again at the new size.
        tile.setWidthPercent(50)
        tile.saveWidgetSize()
        launcher.homeScreen.updateMediaWidget()
        // Half of full: the row shows the new size right after it is bound again.
        assertEquals(full / 2, widgetView()!!.layoutParams.width)
        // The stored row's width is read on the IO dispatcher until the save, which runs off the
        // main thread, has written 50.
        awaitUntil { runBlocking { withContext(Dispatchers.IO) { launcher.database.widgetDao().getAllWidgets().single().width } } == 50 }

        // Opening the tile asks whether to remove the widget; yes takes it off home.
        tile.onOpen(launcher)
        awaitUntil { launcher.dialogManager.currentDialog != null }
        ShadowLooper.idleMainLooper()
        // The sheet shows its positive text ("Okay") on the button with id button_negative.
        val ok = activity.findViewById<TextView>(R.id.button_negative)
        // Checking the text makes sure the click goes to the confirming action.
        assertEquals("Okay", ok.text.toString())
        ok.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(null, widgetView())
        // The header item is cleared together with the row.
        assertEquals(null, launcher.dataRepository.header.item)
    }

    /** A widget placed at an earlier start, half wide: its row, and the widget column's entry for it. */
    private fun storeWidget(widgets: ShadowAppWidgetManager): Int {
        val id = launcher.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider)
        val data = WidgetData(id, provider.packageName, provider.className, launcher.userCache.getSerialNumber(Process.myUserHandle()),
            7, id, 50, 110, 0, "Weather", "weather", 0)
        // Both writes go to the database on the IO dispatcher, and runBlocking makes them finish
        // before home starts.
        runBlocking(Dispatchers.IO) {
            launcher.database.widgetDao().insert(data)
            // replaceSpans writes the widget column's entry. Its Anchor carries the 7 also given
            // in the row above.
            launcher.database.settingsDao().replaceSpans(5, 0, listOf(Anchor(7, 1)))
        }
        return id
    }

    private fun rows(): List<WidgetData> = runBlocking { withContext(Dispatchers.IO) { launcher.database.widgetDao().getAllWidgets() } }

    /** The TextView showing [text] in the home window's dialogs. */
    private fun shown(text: String, root: View = activity.container): TextView? = when {
        // Only VISIBLE views count, and a hidden group hides its subtree. The search starts at the
        // activity's container, where its sheets show.
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shown(text, root.getChildAt(it)) }
        else -> null
    }

    /** Taps the row of the details popup that shows [text]. */
    private fun tapRow(text: String) {
        ShadowLooper.idleMainLooper()
        var view: View = shown(text)!!
        // Climbs to the direct child of the popup's RecyclerView, which is the row that takes the
        // click.
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The widget of [provider] placed on home, as the picker leaves it. */
    private fun placeWidget(widgets: ShadowAppWidgetManager, provider: ComponentName = this.provider): Int {
        // The host here hands out the id it is told to.
        shadowOf(launcher.appWidgetHost).setAppWidgetIdToAllocate(7)
        val id = launcher.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider)
        WidgetStore.addWidget(launcher, id)
        // Waits until the widget row shows this id, not just any widget.
        awaitUntil { widgetView()?.appWidgetId == id }
        return id
    }

    private fun longPressWidget() {
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is WidgetHolder }
        // performLongClick returns true only when a listener handled it, so the assert shows the
        // row reacts.
        assertTrue(list.findViewHolderForAdapterPosition(index)!!.itemView.performLongClick())
        // Waits for both the dialog model and its remove row on screen.
        awaitUntil { launcher.dialogManager.currentDialog is DetailsDialogModel && shown(app.getString(R.string.app_options_widget_remove)) != null }
    }

    /** In the picker, the row of [provider]'s app; the system's bind dialog, which the user allows. */
    private fun chooseInPicker(widgets: ShadowAppWidgetManager, provider: ComponentName): Int {
        // The picker shows in the same list as home, so the layout that follows is what makes its
        // rows countable.
        awaitUntil { launcher.screenManager.currentScreen()?.type == ScreenType.WIDGETS }
        layout()
        // One row per app, by name: the clock's app, then the weather's.
        assertEquals(2, list.adapter!!.itemCount)
        // The host is told to allocate 8, apart from the 7 that placeWidget uses.
        shadowOf(launcher.appWidgetHost).setAppWidgetIdToAllocate(8)
        // Row 0 is the clock's app and row 1 the weather's, by name order.
        list.findViewHolderForAdapterPosition(if (provider == clock) 0 else 1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        assertEquals(provider, bind.intent.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        // The id comes from the bind request itself, so it is the one the launcher allocated, or
        // -1 if the extra is missing.
        val id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // Binds the id as the system would once the user allows, then reports RESULT_OK so the
        // launcher places the widget.
        widgets.bindAppWidgetId(id, provider)
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, null)
        return id
    }

    private fun openAtAGlanceSettings(): SettingsActivity {
        // Back on home starts settings. Home is stopped before settings runs, as in a real switch
        // between activities.
        activity.onBackPressed()
        val intent = shadowOf(activity).nextStartedActivity
        home.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible().get()
        // Opens the feature page, then the at-a-glance page inside it.
        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "KEY_SCREEN_AT_A_GLANCE")
        return settings
    }

    @Test
    fun settingsWidgetsRowOpensThePickerWhoseRowPutsTheWidgetOnHome() {
        val widgets = install()
        install(clock)
        startHome()
        val settings = openAtAGlanceSettings()
        // Without a widget on home the row adds one.
        val page = (settings.container.getChildAt(settings.container.childCount - 1) as ViewGroup).findViewById<RecyclerView>(R.id.recycler_view)
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        page.layout(0, 0, 1080, 1920)
        assertTrue(shown(app.getString(R.string.pref_custom_widget_add), page) != null)
        tap(settings, "KEY_WIDGETS")
        // The settings close on the picker.
        assertTrue(settings.isFinishing)
        // Home comes back as settings closes.
        home.start().resume()
        val id = chooseInPicker(widgets, provider)
        awaitUntil { widgetView()?.appWidgetId == id }
        assertTrue(launcher.screenManager.currentScreen() is app.purchase.HomeScreen)
        // The single stored row belongs to the chosen provider's package.
        assertEquals(provider.packageName, rows().single().packageName)
    }

    @Test
    fun longPressShowsTheWidgetRowsWhereResizeSizesIt() {
        val widgets = install()
        startHome()
        placeWidget(widgets)
        val full = widgetView()!!.layoutParams.width
        longPressWidget()
        for (row in listOf(R.string.app_options_widget_resize, R.string.app_options_widget_fill_screen,
                R.string.widget_replace_clock, R.string.pref_custom_widget_replace)) {
            assertTrue(shown(app.getString(row)) != null)
        }
        tapRow(app.getString(R.string.app_options_widget_resize))
        assertTrue(launcher.dialogManager.currentDialog is WidgetResizeDialog)
        // The width slider at half: home shows the widget at half its width at once.
        activity.container.findViewById<SeekBar>(R.id.widget_width).progress = 50
        ShadowLooper.idleMainLooper()
        assertEquals(full / 2, widgetView()!!.layoutParams.width)
        // The width is written to the database after the confirm, so the row is polled until it
        // reads 50.
        activity.container.findViewById<View>(R.id.button_positive).performClick()
        awaitUntil { rows().single().width == 50 }
    }

    @Test
    fun fillScreenAndReplaceClockChangeHowTheWidgetShows() {
        val widgets = install()
        startHome()
        placeWidget(widgets)
        val before = widgetView()!!.layoutParams.width
        longPressWidget()
        tapRow(app.getString(R.string.app_options_widget_fill_screen))
        // The tile's margins are gone: the widget takes their width too.
        val margin = app.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        val filled = widgetView()!!.layoutParams.width
        // Both side margins are added. For example, 900 px with 24 px margins gives 900 + 48 =
        // 948.
        assertEquals(before + 2 * margin, filled)
        // The stored row is polled until its alignment field reads 1.
        awaitUntil { rows().single().alignment == 1 }
        // Before replace-clock, the current home widget does not show in the clock's place.
        assertFalse(launcher.homeWidget().current().showsClock())
        tapRow(app.getString(R.string.widget_replace_clock))
        assertTrue(launcher.homeWidget().current().showsClock())
        // In the clock's place the widget keeps its stored size.
        assertEquals(filled, widgetView()!!.layoutParams.width)
    }

    @Test
    fun replaceTakesTheChosenWidgetInPlaceOfTheOldOne() {
        val widgets = install()
        install(clock)
        // Placed at an earlier start: a widget placed in the same second would be the same tile.
        storeWidget(widgets)
        startHome()
        // Home loads the stored widget before the long press can find its row.
        awaitUntil { widgetView() != null }
        longPressWidget()
        tapRow(app.getString(R.string.pref_custom_widget_replace))
        val id = chooseInPicker(widgets, clock)
        awaitUntil { widgetView()?.appWidgetId == id }
        // The old widget's row is gone with it.
        awaitUntil { rows().map { it.widgetId } == listOf(id) }
    }

    @Test
    fun removeTakesTheWidgetOffHomeAndOutOfTheStoreForTheNextStart() {
        val widgets = install()
        startHome()
        placeWidget(widgets)
        longPressWidget()
        tapRow(app.getString(R.string.app_options_widget_remove))
        // "Remove this widget?" Okay (the dialog opens once the widget's icon has loaded).
        awaitUntil { activity.findViewById<TextView>(R.id.button_negative) != null }
        val ok = activity.findViewById<TextView>(R.id.button_negative)
        assertEquals(app.getString(R.string.button_okay), ok.text.toString())
        ok.performClick()
        // Both the view and the stored row must be gone.
        awaitUntil { widgetView() == null && rows().isEmpty() }
        home.pause().stop().destroy()
        // The app is terminated and its component obtained again, as for a next start; its widget
        // list must then be empty.
        app.onTerminate()
        val rebuilt = LauncherApplication.obtainAppComponent(app)
        assertTrue(runBlocking { withContext(Dispatchers.IO) { rebuilt.lifecycleHelper.getWidgets() } }.isEmpty())
    }

    @Test
    fun moveHomeWidgetOpensTheWidgetsSizeSheetOnHome() {
        val widgets = install()
        startHome()
        placeWidget(widgets)
        val full = widgetView()!!.layoutParams.width
        val settings = openAtAGlanceSettings()
        // Tapping this row finishes settings; the size sheet then shows once home resumes.
        tap(settings, "KEY_MOVE_HOME_WIDGET")
        assertTrue(settings.isFinishing)
        home.start().resume()
        // The size sheet shows on home: its width slider at half halves the widget.
        awaitUntil { activity.container.findViewById<SeekBar>(R.id.widget_width) != null }
        activity.container.findViewById<SeekBar>(R.id.widget_width).progress = 50
        ShadowLooper.idleMainLooper()
        // The slider at 50 halves the width at once, before anything is confirmed.
        assertEquals(full / 2, widgetView()!!.layoutParams.width)
    }
}
