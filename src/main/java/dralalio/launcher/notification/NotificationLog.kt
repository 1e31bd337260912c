/*
 * Three small holders. One is the log text and one a history record. The third looks up an app's
 * launcher activities for a package and user through LauncherApps. snapshotPacks wraps the
 * LauncherApps service in a Labels object whose getLabels queries it on every call.
 */
package dralalio.launcher.notification

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle

/** The notification log as the secret command shows it: its text. */
class IconPackInfo(val name: CharSequence)

/** One notification of the history dump: its app and user, when it was posted and its id. */
class NotificationRecord(val packageName: String, val user: UserHandle, val serial: Long, val pendingId: Int)

/** Where the history dump finds the apps' labels: their launcher activities, as LauncherApps lists them now. */
class NotificationHistoryStore(private val context: Context) {
    fun snapshotPacks() = Labels(context.getSystemService(LauncherApps::class.java))

    class Labels(private val launcherApps: LauncherApps) {
        // Asked anew on each call, so the result follows installs and removals made after the
        // snapshot.
        fun getLabels(packageName: String, user: UserHandle): List<LauncherActivityInfo> =
            launcherApps.getActivityList(packageName, user)
    }
}
