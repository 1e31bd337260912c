package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.notification.NotificationManager

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : DialogHost(builder) {
    val notificationCenter = NotificationManager(this)

    class Builder(context: Context) {
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
