/*
 * Turns the launcher package's own declared activities into component names through
 * PackageManager.
 */
package dralalio.launcher.core

import android.content.ComponentName
import android.content.pm.PackageManager

/**
 * The components the first start leaves out of the app list it builds: the launcher's own activities
 * (its home window and the others its manifest declares).
 */
object IgnoredComponents {
    fun load(launcher: LauncherContext): Set<ComponentName> {
        val context = launcher.context
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        // activities is null when the manifest declares none, so orEmpty gives an empty set. The
        // HashSet keeps membership checks cheap while the app list is built.
        return info.activities.orEmpty().mapTo(HashSet()) { ComponentName(it.packageName, it.name) }
    }
}
