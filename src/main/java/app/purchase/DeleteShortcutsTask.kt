/*
 * Constructing the task starts it: a coroutine on the host does all database work on the IO
 * dispatcher, then dispatches the tracker's removals back on the launching context. For each
 * package and user serial it compares the stored entries with the activities the system still
 * lists, deletes the rest and their usage rows, and records each removed id.
 */
package app.purchase

import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes the stored apps of each package whose activity is gone, with their usage history and
 * their places in the feeds.
 */
class DeleteShortcutsTask(
    private val host: ServiceContainer,
    private val items: List<PackageUserEntry>,
) {
    init {
        host.launch {
            withContext(Dispatchers.IO) { buildResult() }.dispatchChanges()
        }
    }

    private fun buildResult(): ItemChangeTracker {
        val database = host.database
        val appDao = database.appDao()
        val tracker = ItemChangeTracker(host)
        for ((packageName, userSerial) in items) {
            try {
                // An unknown user serial leaves present empty, so every stored entry of that
                // package and user is removed; with classes A and B stored and only A listed, B
                // goes.
                val present = host.userCache.getUserForSerial(userSerial)?.let { user ->
                    (host.context.getSystemService(android.content.Context.LAUNCHER_APPS_SERVICE) as android.content.pm.LauncherApps)
                        .getActivityList(packageName, user).map { it.componentName.className }
                }.orEmpty()
                val ids = appDao.findEntries(packageName, userSerial).filter { it.className !in present }.map { it.id }
                if (ids.isEmpty()) continue
                appDao.deleteByIds(ids)
                database.settingsDao().removeSpansAt(ids, 0)
                ids.forEach {
                    database.historyDao().deleteByComponent(it, 0)
                    tracker.removeItem(Anchor(it, 0))
                }
            } catch (e: Exception) {
                // The failure is logged and the loop moves on, so one package cannot stop the
                // others.
                ErrorHandler.logError(e)
            }
        }
        return tracker
    }
}
