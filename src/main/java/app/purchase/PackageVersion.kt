/*
 * Reads a package's version code as a long through PackageInfoCompat.
 */
package app.purchase

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/** A package's version code, as a long on every Android version. */
object PackageVersion {
    fun longVersionCode(info: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(info)
}
