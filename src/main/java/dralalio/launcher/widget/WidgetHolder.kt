/*
 * Binds the home widget row: each bind looks up the tile's widget id in AppWidgetManager, reuses
 * or creates the AppWidgetHostView in the row's container, applies the provider info to the tile
 * and has the tile size the view once the container has a width. The padding, host view and size
 * are set again on every bind because a reused row may still carry another widget's state.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import app.purchase.AppKey
import app.purchase.BaseItem
import app.purchase.HomeAdapter
import app.purchase.HsiType
import app.purchase.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * The home row of the placed widget ([IconScaler], the widget column's item): the widget's view
 * from the app-widget host, sized by the tile (its width in percent, height and gravity).
 * [topOffset] is the space left above it when it takes the clock's place.
 */
class WidgetHolder(launcher: LauncherContext, private val tile: IconScaler, private val topOffset: Int) :
    BaseItem(launcher, HomeAdapter.VIEW_TYPE_WIDGET, tile.itemId) {

    fun widgetHolder(): AppKey = tile.widgetHolderKey

    fun tile(): IconScaler = tile

    override fun getType() = HsiType.WIDGET

    /** A long press shows the widget's details rows: resize, fill screen, replace clock, replace, remove. */
    override fun onLongClick(holder: ListItem, v: View): Boolean {
        app.purchase.DetailsDialogModel.show(launcher, v, tile)
        return true
    }

    override fun bind(holder: ListItem) {
        val widgetHolder = holder as ViewHolder
        widgetHolder.itemView.setPadding(0, topOffset, 0, 0)
        val id = tile.widgetIdValue
        // When the id has no provider info the bind stops here, leaving the container as it was.
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id) ?: return
        // The view stays with the row while it shows the same widget; a new widget gets a new one.
        // Either is sized at each bind: a reused row's view may still have an earlier size.
        val current = widgetHolder.hostView?.takeIf { it.appWidgetId == id }
        val hostView = current ?: launcher.appWidgetHost.createView(context, id, info).also {
            // Any earlier widget's view is dropped first, so the container holds only this one.
            widgetHolder.container.removeAllViews()
            widgetHolder.container.addView(it)
            widgetHolder.hostView = it
        }
        tile.applyProviderInfo(info)
        // Sizing needs the container's width: it is done once the row is laid out.
        if (widgetHolder.container.width > 0) {
            tile.updateWidgetSize(widgetHolder.container, hostView, true)
        } else {
            widgetHolder.container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    // Removed on the first layout, so the size is set once per bind rather than on
                    // every later layout.
                    v.removeOnLayoutChangeListener(this)
                    tile.updateWidgetSize(widgetHolder.container, hostView, true)
                }
            })
        }
    }

    class ViewHolder(view: View) : ListItem(view) {
        val container: ViewGroup = view.findViewById(R.id.widget_container)
        var hostView: AppWidgetHostView? = null
    }
}
