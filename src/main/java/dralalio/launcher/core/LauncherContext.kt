package dralalio.launcher.core

import android.content.Context
import app.purchase.KeyValueStore
import app.purchase.RootChecker
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : DialogHost(builder) {
    val notificationCenter = NotificationManager(this)

    // Settings' services (ServiceContainer will hold them once it compiles).
    val keyValueStore = KeyValueStore(prefs)
    //PENDING (android.app.WallpaperManager cannot initialize under Robolectric SDK 35 here: NoClassDefFoundError android/app/wallpaper/WallpaperDescription) val dbUpdater = ThemeController.create(this)
    val lockScreenManager = LockScreenManager(this, RootChecker())

    class Builder(context: Context) {
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
