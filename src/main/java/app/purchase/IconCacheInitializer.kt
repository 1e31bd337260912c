/*
 * getTime asks the package manager for the package's info without extra flags and reads
 * lastUpdateTime, in milliseconds since the epoch.
 */
package app.purchase

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Tells when a package last changed, which is when the icons drawn from it may have changed.
 */
class IconCacheInitializer(private val context: Context, private val packageManager: PackageManager) {

    /** The package's last update time; 0 when the package is not installed. */
    fun getTime(info: ApplicationInfo): Long = try {
        packageManager.getPackageInfo(info.packageName, 0).lastUpdateTime
    } catch (e: PackageManager.NameNotFoundException) {
        // An uninstalled package thus reads as the earliest possible time.
        0L
    }
}
