package dralalio.launcher.widget

import android.content.pm.PackageManager
import app.purchase.SectionIndexer
import dralalio.launcher.core.LauncherContext

/**
 * What the widget picker's rows ([WidgetPrimaryPreviewHsi]) take from the launcher: the package
 * manager, the app list's section index (a row's scrollbar letter comes from its label) and the
 * bounds of a preview's height: no lower than an app icon, no taller than the screen is wide.
 */
class IconOverride(private val launcher: LauncherContext) {
    fun getPackageManager(): PackageManager = launcher.context.packageManager

    internal fun getIconPack(): SectionIndexer = launcher.sectionIndexer

    fun getIconHeight(): Int = launcher.iconManager.currentIconSizePx()

    fun getIconWidth(): Int = launcher.context.resources.displayMetrics.widthPixels
}
