/*
 * Reconciles the stored app entries with each package's current launcher activities. The work runs
 * on a single-threaded IO dispatcher and collects database upserts and model changes in an
 * ItemChangeTracker, which is dispatched once all packages are done.
 */
package app.purchase

import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings the stored apps of each package in step with the launcher activities it has now (a package
 * added, changed, made available or (un)suspended): new activities are added, present ones
 * reloaded, and stored ones the package no longer has are disabled. Work starts on construction.
 */
class AddShortcutsTask(
    private val host: ServiceContainer,
    private val widgetHost: WidgetHost,
    private val items: List<PackageUserEntry>,
) {
    init {
        host.launch {
            // Only the scan is confined to the one-at-a-time dispatcher; dispatchChanges runs back
            // in the host's own context.
            withContext(ONE_AT_A_TIME) { buildResult() }.dispatchChanges()
        }
    }

    private suspend fun buildResult(): ItemChangeTracker {
        val appDao = host.database.appDao()
        val model = host.lifecycleHelper
        val tracker = ItemChangeTracker(model)
        val initializer = AppEntityInitializer(host)
        // With no stored app the first new id is 1; with a latest id of 41 it is 42.
        var nextId = (appDao.findLatestId() ?: 0) + 1

        for ((packageName, userSerial) in items) {
            try {
                // A package of a user no longer known is skipped.
                val user = host.userCache.getUserForSerial(userSerial) ?: continue
                val stored = appDao.findEntries(packageName, userSerial)
                val activities = widgetHost.queryActivities(packageName, user)
                val entries = ArrayList<IconPack>(activities.size + stored.size)
                val added = ArrayList<IconPack>()
                for (info in activities) {
                    val old = stored.find { it.className == info.componentName.className }
                    val entry = try {
                        initializer.updateApp(info, old, false)
                    } catch (e: Exception) {
                        ErrorHandler.logError(e)
                        // A failing activity is left out of entries, so in this pass it is neither
                        // stored nor reported.
                        continue
                    }
                    if (old == null) {
                        entry.id = nextId++
                        added += entry
                    }
                    entries += entry
                }
                // Stored A and B with activities B and C: C is added under a new id, B is
                // reloaded, and A is gone.
                val gone = stored.filter { old -> activities.none { it.componentName.className == old.className } }
                for (entry in gone) {
                    // Entries without the 0x200 flag bit are passed through setPinned before being
                    // stored again.
                    if (entry.flags and 0x200 == 0) initializer.setPinned(entry, true)
                    entries += entry
                }
                appDao.upsertAll(entries)

                for (entry in entries) {
                    val item = model.getShortcut(entry.id)
                    when {
                        entry in gone -> tracker.removeItem(Anchor(entry.id, 0))
                        entry in added || item == null -> tracker.addItem(AppItem(host, ProductInfo(entry)))
                        else -> tracker.addChange(ItemChangeTracker.AddItemChange(item, entry), true)
                    }
                }
            } catch (e: Exception) {
                // An error in one package is logged and the loop moves on; that package's entries
                // may already have been written.
                ErrorHandler.logError(e)
            }
        }
        return tracker
    }

    private companion object {
        /** New ids follow the latest stored one, so tasks started together must not read it at once. */
        val ONE_AT_A_TIME = Dispatchers.IO.limitedParallelism(1)
    }
}
