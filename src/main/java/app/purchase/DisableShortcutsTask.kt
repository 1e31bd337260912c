/*
 * Constructing the task starts it: a coroutine on the host runs the lookups and writes on the IO
 * dispatcher, then dispatches the tracker's removals on the launching context. Entries whose class
 * the system no longer lists for their package and user are changed through one shared
 * AppEntityInitializer, dropped from the shown lists through the tracker, and written back in one
 * upsert per package.
 */
package app.purchase

import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Marks the stored apps of each package whose activity is gone as disabled (0x200, with the time),
 * which takes them out of the lists; the app list check deletes them 14 days later.
 */
class DisableShortcutsTask(
    private val host: ServiceContainer,
    private val items: List<PackageUserEntry>,
) {
    init {
        host.launch {
            withContext(Dispatchers.IO) { buildResult() }.dispatchChanges()
        }
    }

    private fun buildResult(): ItemChangeTracker {
        val appDao = host.database.appDao()
        val tracker = ItemChangeTracker(host)
        val initializer = AppEntityInitializer(host)
        for ((packageName, userSerial) in items) {
            try {
                // A user serial with no user leaves present empty, so all of that package's
                // entries count as gone.
                val present = host.userCache.getUserForSerial(userSerial)?.let { user ->
                    (host.context.getSystemService(android.content.Context.LAUNCHER_APPS_SERVICE) as android.content.pm.LauncherApps)
                        .getActivityList(packageName, user).map { it.componentName.className }
                }.orEmpty()
                val gone = appDao.findEntries(packageName, userSerial).filter { it.className !in present }
                gone.forEach {
                    initializer.setPinned(it, true)
                    tracker.removeItem(Anchor(it.id, 0))
                }
                appDao.upsertAll(gone)
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }
        }
        return tracker
    }
}
