/*
 * Lists the given widgets as one row each, all sharing a single IconOverride, and opens as a
 * widgets screen whose parent is the screen current when it is built.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import app.purchase.BaseScreen
import app.purchase.ScreenType
import dralalio.launcher.core.LauncherContext

/**
 * The widget picker's page of one app's widgets (not the custom icon interface of this name in
 * `dralalio.launcher.icon`): a row per widget in the order given, largest first, and a tap on a row
 * puts that widget on home ([WidgetBinder]). It opens over the page shown.
 */
class CustomIconCallbacks(launcherContext: LauncherContext, widgets: List<AppWidgetProviderInfo>) :
    BaseScreen(launcherContext, ScreenType.WIDGETS, null, launcherContext.screenManager.currentScreen()) {

    init {
        val rowInfo = IconOverride(launcherContext)
        // A row of a single widget opens that widget's dialog when tapped.
        children = widgets.map {
            // Each row gets a one-element list, unlike the rows of WidgetPicker, which get every
            // widget of their app.
            WidgetPrimaryPreviewHsi(launcherContext, rowInfo, it.providerInfo.applicationInfo, listOf(it))
        }
    }
}
