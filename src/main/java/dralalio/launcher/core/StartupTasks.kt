/*
 * Orders the home window's startup work. The stored-list check starts only once the first start
 * has happened. readiness completes only after the app list has loaded, and usage ranking begins
 * after that.
 */
package dralalio.launcher.core

import app.purchase.CheckAppsChangedTask
import app.purchase.UsageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the home window starts each time it is created: the check of the stored app list against
 * the launcher activities LauncherApps lists now (apps installed, changed or removed while the
 * launcher was not running), and the ranking of the most-used apps from the usage history.
 */
class StartupTasks {
    /** Ranks the most-used apps; made once the app list is loaded. */
    var usageManager: UsageManager? = null
        private set

    fun run(launcher: LauncherContext) {
        // On a fresh install the setup wizard's FirstStartTask loads the app list itself.
        if (launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0) != 0) {
            CheckAppsChangedTask(launcher, launcher.eventBus)
        }
        launcher.launch {
            // The app list loads from the database off the main thread.
            withContext(Dispatchers.IO) { launcher.dataRepository }
            // A deferred completes only once, so on later runs this returns false and changes
            // nothing.
            launcher.readiness.complete(Unit)
            // Kept across runs, so a home window created again reuses the same UsageManager
            // instead of making another.
            val manager = usageManager ?: UsageManager(launcher).also { usageManager = it }
            manager.updateMostUsedApps()
        }
    }
}
