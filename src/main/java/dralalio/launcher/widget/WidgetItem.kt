/*
 * Opening the picker is refused when WidgetPicker.providers finds no widget, so the caller can act
 * on the false result.
 */
package dralalio.launcher.widget

import dralalio.launcher.core.LauncherContext

/** The at-a-glance settings' widgets row. */
object WidgetItem {
    /** Opens the widget picker on home; false, with nothing opened, when no widget is installed. */
    fun startWidgetPicker(core: LauncherContext): Boolean {
        if (WidgetPicker.providers(core).isEmpty()) return false
        WidgetPicker.start(core)
        return true
    }
}
