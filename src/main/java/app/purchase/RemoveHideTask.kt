/*
 * Removes stored launcher items for a list of package and user entries on a background thread,
 * then dispatches the resulting changes. For each entry, matching app rows that have a shortcut
 * are hidden and upserted, shortcut rows are deleted, and widget ids are collected. Shortcut and
 * widget ids become anchors, and their history rows are deleted afterwards. Each step catches and
 * logs its own exception, so one failing entry or table does not stop the rest.
 */
package app.purchase

import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoveHideTask(private val context: ServiceContainer,
                     private val items: List<PackageUserEntry>) {
    private fun buildResult(): ItemChangeTracker {
        val pinManager = context.database
        val wpr = context.lifecycleHelper
        val ict = ItemChangeTracker(context)
        val histories = ArrayList<Anchor>()

        items.forEach { (pkg, user) ->
            try {
                val appDao = pinManager.appDao()
                appDao.findEntries(pkg, user).takeIf { it.isNotEmpty() }?.let { apps ->
                    val editor = AppEntityInitializer(context)
                    apps.forEach {
                        // Only apps that lifecycleHelper returns a shortcut for are hidden and
                        // queued for removal, each with an anchor of type 0.
                        if (wpr.getShortcut(it.id) != null) {
                            editor.setHidden(it, true)
                            ict.removeItem(Anchor(it.id, 0))
                        }
                    }
                    appDao.upsertAll(apps)
                }
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }

            try {
                val shortcutDao = pinManager.shortcutDao()
                shortcutDao.findIdsByPackage(pkg, user).takeIf { it.isNotEmpty() }?.let { ids ->
                    histories.addAll(ids.map { Anchor(it, 2) })
                    shortcutDao.deleteByIds(ids.toList())
                }
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }

            try {
                pinManager.widgetDao().findIdsByPackage(pkg, user).takeIf { it.isNotEmpty() }?.let { ids ->
                    histories.addAll(ids.map { Anchor(it, 1) })
                }
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }
        }

        try {
            histories.forEach { pinManager.historyDao().deleteByComponent(it.id, it.type) }
        } catch (e: Exception) {
            ErrorHandler.logError(e)
        }
        ict.removeItems(histories)
        return ict
    }

    init {
        context.launch {
            // Construction starts the work: buildResult runs on the IO dispatcher, then
            // dispatchChanges runs back in the launch context.
            withContext(Dispatchers.IO) { buildResult() }.dispatchChanges()
        }
    }
}
