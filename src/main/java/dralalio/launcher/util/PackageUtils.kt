/*
 * Asks PackageManager for the package's info with no flags. NameNotFoundException means not
 * installed; any other exception propagates to the caller.
 */
package dralalio.launcher.util

import android.content.pm.PackageManager

object PackageUtils {
    /** Whether a package of this name is installed (for the current user). */
    fun isPackageInstalled(pm: PackageManager, packageName: String): Boolean = try {
        pm.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
