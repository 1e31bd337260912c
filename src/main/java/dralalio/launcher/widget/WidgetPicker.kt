/*
 * Groups the installed providers by package and makes one row per group, ordered by the lowercased
 * label of the group's app; each row gets the full list of that app's providers.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import app.purchase.BaseScreen
import app.purchase.ScreenType
import common.showItems
import dralalio.launcher.core.LauncherContext

/**
 * The widget picker: a row per app that offers widgets ([WidgetPrimaryPreviewHsi]), by the apps'
 * names; a tap puts that app's widget on home, or opens its widgets when it has several.
 */
class WidgetPicker(launcher: LauncherContext, providers: Map<String, List<android.appwidget.AppWidgetProviderInfo>>) :
    BaseScreen(launcher, ScreenType.WIDGETS, null, launcher.screenManager.currentScreen()) {

    init {
        val rowInfo = IconOverride(launcher)
        val packageManager = rowInfo.getPackageManager()
        children = providers.values
            .sortedBy { it.first().providerInfo.applicationInfo.loadLabel(packageManager).toString().lowercase() }
            .map { WidgetPrimaryPreviewHsi(launcher, rowInfo, it.first().providerInfo.applicationInfo, it) }
    }

    companion object {
        /** The installed widgets, by their apps' packages. */
        fun providers(launcher: LauncherContext) =
            AppWidgetManager.getInstance(launcher.context).installedProviders.groupBy { it.provider.packageName }

        fun start(launcher: LauncherContext) {
            // Builds a new picker from a fresh provider query each time.
            launcher.screenManager.showItems(WidgetPicker(launcher, providers(launcher)))
        }
    }
}
