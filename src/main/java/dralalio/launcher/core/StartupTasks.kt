package dralalio.launcher.core

import app.purchase.CheckAppsChangedTask

/**
 * What the home window starts each time it is created: the check of the stored app list against
 * the launcher activities LauncherApps lists now (apps installed, changed or removed while the
 * launcher was not running).
 */
class StartupTasks {
    fun run(launcher: LauncherContext) {
        // On a fresh install the setup wizard's FirstStartTask loads the app list itself.
        if (launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 0) return
        CheckAppsChangedTask(launcher, launcher.eventBus)
    }
}
