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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLooper

/** A widget bound to the launcher's host shows on home, takes a new width and is removed. */
@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    // A second start: the setup wizard has run already.
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }
    private lateinit var activity: HomeActivity
    private lateinit var list: RecyclerView
    private val provider = ComponentName("com.example.weather", "com.example.weather.Widget")

    private fun layout() {
        ShadowLooper.idleMainLooper()
        // The home window's own width: the widget is sized at the row's first layout.
        val width = activity.window.decorView.width
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, width, 1920)
        ShadowLooper.idleMainLooper()
    }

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
        layout()
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is WidgetHolder }
        if (index < 0) return null
        val container = list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<ViewGroup>(R.id.widget_container)
        return container.getChildAt(0) as AppWidgetHostView
    }

    private fun install(): ShadowAppWidgetManager {
        val info = AppWidgetProviderInfo().apply {
            provider = this@HomeWidgetTest.provider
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
        activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        list = activity.findViewById(R.id.recycler_view)
        // The home page is made once the app list has loaded off the main thread: not before.
        awaitUntil { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
    }

    @Test
    fun aStoredWidgetIsBackOnHomeAtItsStoredWidth() {
        val widgets = install()
        val id = launcher.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider)
        // As the app keeps a placed widget: its row, and the widget column's entry for it.
        val data = WidgetData(id, provider.packageName, provider.className, launcher.userCache.getSerialNumber(Process.myUserHandle()),
            7, id, 50, 110, 0, "Weather", "weather", 0)
        runBlocking(Dispatchers.IO) {
            launcher.database.widgetDao().insert(data)
            launcher.database.settingsDao().replaceSpans(5, 0, listOf(Anchor(7, 1)))
        }
        startHome()
        awaitUntil { widgetView() != null }
        assertEquals(id, widgetView()!!.appWidgetId)
        val container = widgetView()!!.parent as View
        // Half of the row's width, less the widget's padding.
        val padding = app.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2
        assertEquals((container.width - padding) / 2, widgetView()!!.layoutParams.width)
    }

    @Test
    fun boundWidgetShowsOnHomeTakesANewWidthAndIsRemoved() {
        val widgets = install()
        startHome()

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
        tile.setWidthPercent(50)
        tile.saveWidgetSize()
        launcher.homeScreen.updateMediaWidget()
        assertEquals(full / 2, widgetView()!!.layoutParams.width)
        awaitUntil { runBlocking { withContext(Dispatchers.IO) { launcher.database.widgetDao().getAllWidgets().single().width } } == 50 }

        // Opening the tile asks whether to remove the widget; yes takes it off home.
        tile.onOpen(launcher)
        awaitUntil { launcher.dialogManager.currentDialog != null }
        ShadowLooper.idleMainLooper()
        // The sheet shows its positive text ("Okay") on the button with id button_negative.
        val ok = activity.findViewById<TextView>(R.id.button_negative)
        assertEquals("Okay", ok.text.toString())
        ok.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(null, widgetView())
        assertEquals(null, launcher.dataRepository.header.item)
    }
}
