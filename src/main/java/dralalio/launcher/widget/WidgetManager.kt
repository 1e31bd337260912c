/*
 * Holds the shown tile in memory, while the clock swap and the default width live in the launcher
 * preferences. resolveItemSafely is where a tile change frees the old widget; the other methods
 * read shown, so before its first call they behave as if no widget is on home.
 */
package dralalio.launcher.widget

import app.purchase.WidgetResizeDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The widget model: follows the home widget (the header feed's [WidgetTile]), gives a widget that
 * leaves home back to the app-widget host and deletes its stored row, keeps the default width of
 * new widgets and starts the widget's move.
 */
class WidgetManager(private val launcher: LauncherContext) {
    private var shown: WidgetTile? = null

    /** The header feed's item changed: the widget it held before, if another, is removed. */
    fun resolveItemSafely(tile: WidgetTile?) {
        val old = shown
        shown = tile
        // Nothing is freed on the first call, or when an equal tile is set again.
        if (old == null || old == tile) return
        // The host id is freed at once on the caller's thread; the database row is removed later
        // on the IO dispatcher, and a failure there is only logged.
        launcher.appWidgetHost.deleteAppWidgetId(old.widgetIdValue)
        launcher.launch(Dispatchers.IO) {
            try {
                launcher.database.widgetDao().remove(old.getWidget())
            } catch (e: Exception) {
                app.purchase.ErrorHandler.logError(e)
            }
        }
    }

    /** The at-a-glance settings' widgets row: add a widget, or replace the one on home. */
    fun titleRes(): Int = if (shown == null) R.string.pref_custom_widget_add else R.string.pref_custom_widget_replace

    /**
     * Reads the preference on each call, so a change made through WidgetActions.replaceClock shows
     * at the next call.
     */
    fun current() = HomeWidget(shown, launcher.prefs.getBoolean(KEY_SWAP_CLOCK, false))

    /** The widget panel: the home widget is its selected item. */
    val activePanel: HomeWidget get() = current()

    /** Moving the home widget: its size and place are set in [WidgetResizeDialog], which home shows. */
    fun startMove() {
        // Does nothing without a widget on home.
        if (shown != null) launcher.dialogManager.replaceDialog(WidgetResizeDialog().apply { owner = DialogDestination.HOME })
    }

    /** The home window shows the home widget again, at its tile's size. */
    fun createOrUpdateWidget(activity: HomeActivity) {
        (activity.launcherContext.screenManager.currentScreen() as? app.purchase.HomeScreen)?.updateMediaWidget()
    }

    /** The width in percent that new widgets take. */
    fun defaultWidth(): Int = launcher.prefs.getInt(KEY_DEFAULT_WIDTH, 100)

    fun setDefaultWidth(percent: Int) {
        // Stored as given; widgets get it through defaultWidth, for new ones and in resetLayout.
        launcher.prefs.edit().putInt(KEY_DEFAULT_WIDTH, percent).apply()
    }

    /** The home widget takes the default width again. */
    fun resetLayout() {
        shown?.setWidthPercent(defaultWidth())
    }

    /** The widget on home now ([selectedItem], null without one), and whether it takes the clock's place. */
    class HomeWidget(val selectedItem: WidgetTile?, private val replacesClock: Boolean) {
        /**
         * True only with a widget on home and the swap preference set; the preference alone gives
         * false.
         */
        fun showsClock() = selectedItem != null && replacesClock
    }

    companion object {
        const val KEY_SWAP_CLOCK = "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET"
        private const val KEY_DEFAULT_WIDTH = "dralalio.launcher.key.WIDGET_DEFAULT_WIDTH"
    }
}
