/*
 * Each action writes the tile or the preferences directly; only fillScreen asks home to redraw the
 * widget afterwards.
 */
package dralalio.launcher.widget

import app.purchase.HomeCommand
import dralalio.launcher.core.LauncherContext

/** The home widget's details rows that change how it shows. */
object WidgetActions {
    /** The widget takes the whole width of the screen, without the tile's margins. */
    fun fillScreen(launcher: LauncherContext, tile: WidgetTile) {
        tile.setTileStyle(1)
        tile.setWidthPercent(100)
        tile.saveWidgetSize()
        // Style and stored alignment both take 1, so the database row matches the tile.
        WidgetStore(launcher).saveWidgetAlignment(tile.widgetHolder.component, 1)
        launcher.platform.resultHolder.sendCommand(HomeCommand.CREATE_OR_UPDATE_WIDGET)
    }

    /** The widget takes the clock's place on home. */
    fun replaceClock(launcher: LauncherContext) {
        // Read by WidgetManager.current on its next call.
        launcher.prefs.edit().putBoolean(WidgetManager.KEY_SWAP_CLOCK, true).apply()
    }
}
