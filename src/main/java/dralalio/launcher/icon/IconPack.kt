/*
 * Declares what IconManager asks of a pack: an icon for one launcher activity, given its app
 * record, and an IconLayers built against the manager for dressing the icons the pack lacks.
 */
package dralalio.launcher.icon

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import app.purchase.IconPack as AppEntry

/**
 * An icon pack as [IconManager] uses it (not the app record of the same name in app.purchase): the
 * pack's icon for an app, or null when it has none, and the layers that dress the other apps' icons.
 */
interface IconPack {
    /** The pack's package, which keys the custom icons chosen while it is the launcher's pack. */
    val packageName: String
    fun getAppIcon(info: LauncherActivityInfo, app: AppEntry): Drawable?
    fun getIconProcessor(manager: IconManager): IconLayers?
}
