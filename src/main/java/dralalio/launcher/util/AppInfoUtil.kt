package dralalio.launcher.util

import android.content.pm.ApplicationInfo

/**
 * Checks on an app's ApplicationInfo.
 */
object AppInfoUtil {
    /** A system app that an update has replaced (flag 0x80 of the app entry). */
    fun isSystemApp(info: ApplicationInfo): Boolean =
        info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
}
