/*
 * Writes widget settings to the Widget table in the background and, through addWidget, creates the
 * row and tile for a newly bound widget. Each save launches on the host's scope on the IO
 * dispatcher and returns before the row is written.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Process
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the home widget in the database: places a widget bound to the launcher's app-widget host
 * on home (the widget column), and keeps its settings (flags, width in percent, height in dp).
 */
class WidgetStore(private val host: DialogHost) {
    fun saveWidgetFlags(component: ComponentName, flags: Int) {
        host.launch(Dispatchers.IO) {
            host.database.widgetDao().updateFlags(component.packageName, component.className, flags)
        }
    }

    fun saveWidgetSize(component: ComponentName, widthPercent: Int, heightDp: Int) {
        host.launch(Dispatchers.IO) {
            host.database.widgetDao().updateSize(component.packageName, component.className, widthPercent, heightDp)
        }
    }

    /** The tile's style (1: the whole width, without the tile's margins), kept as the row's alignment. */
    fun saveWidgetAlignment(component: ComponentName, alignment: Int) {
        host.launch(Dispatchers.IO) {
            host.database.widgetDao().updateAlignment(component.packageName, component.className, alignment)
        }
    }

    companion object {
        /**
         * Places the bound widget [widgetId] on home at the default width and its provider's height, in place
         * of the widget shown before.
         */
        fun addWidget(host: LauncherContext, widgetId: Int) {
            // Nothing is stored when the id has no provider info.
            val info = AppWidgetManager.getInstance(host.context).getAppWidgetInfo(widgetId) ?: return
            val label = info.loadLabel(host.context.packageManager)
            // The row's id and its widget id are both the bound id; the height is minHeight turned
            // from pixels into dp and truncated, so 220 px at density 2.75 gives 80 dp; the
            // timestamp is in seconds.
            val data = WidgetData(widgetId, info.provider.packageName, info.provider.className,
                host.userCache.getSerialNumber(Process.myUserHandle()),
                (System.currentTimeMillis() / 1000).toInt(), widgetId, host.widgets.defaultWidth(),
                (info.minHeight / host.context.resources.displayMetrics.density).toInt(), 0,
                label, label.lowercase(), 0)
            host.launch {
                // The insert finishes on IO before the tile is built and set, so the tile is set
                // only after its row is stored.
                withContext(Dispatchers.IO) { host.database.widgetDao().insert(data) }
                val tile = IconScaler(host, data)
                host.dataRepository.header.setItem(tile)
                host.analytics.logWidgetAdd(tile)
                // Chosen in the widget picker: home shows again, with the widget.
                if (host.screenManager.currentScreen()?.type == app.purchase.ScreenType.WIDGETS) host.screenManager.show(host.homeScreen)
            }
        }
    }
}
