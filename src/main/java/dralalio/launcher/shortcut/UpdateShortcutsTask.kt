/*
 * Syncs the stored shortcut rows with the system's list for each package and user pair, then
 * applies the resulting item changes to the launcher model. Construction starts a coroutine in the
 * host's scope. buildResult does all database and system reads on the IO dispatcher and records
 * model changes in an ItemChangeTracker, and dispatchChanges applies them after it returns.
 */
package dralalio.launcher.shortcut

import app.purchase.Anchor
import app.purchase.ErrorHandler
import app.purchase.ItemChangeTracker
import app.purchase.LabelFormatter
import app.purchase.PackageUserEntry
import app.purchase.WidgetHost
import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings the stored shortcuts of each package in step with the ones the system holds now (after
 * the system reported a change): new ones are stored, present ones rewritten under their old row id
 * and gone ones deleted. Pinned shortcuts are the model's items, so they are added, updated or
 * removed there too. [residual] is passed on to [IconEntry2.fromAppInfo]. Work starts on
 * construction.
 */
class UpdateShortcutsTask(
    private val host: ServiceContainer,
    private val widgetHost: WidgetHost,
    private val entries: List<PackageUserEntry>,
    private val residual: Boolean,
) {
    init {
        host.launch {
            // Changes recorded by the tracker are dispatched only after buildResult has gone
            // through every package.
            withContext(Dispatchers.IO) { buildResult() }.dispatchChanges()
        }
    }

    private fun buildResult(): ItemChangeTracker {
        val dao = host.database.shortcutDao()
        val model = host.lifecycleHelper
        val tracker = ItemChangeTracker(model)
        val labels = LabelFormatter(host)
        // Duplicate pairs are handled once. A user whose serial no longer resolves skips the whole
        // package and leaves its rows as they are.
        for ((packageName, userSerial) in entries.distinct()) {
            try {
                val user = host.userCache.getUserForSerial(userSerial) ?: continue
                val stored = dao.getShortcutsForUser(userSerial).filter { it.packageName == packageName && it.type == 0 }
                val current = widgetHost.getShortcutsForPackage(packageName, user)
                for (shortcut in current) {
                    val entry = IconEntry2.fromAppInfo(host, labels, shortcut, residual)
                    val old = stored.find { it.shortcutId == entry.shortcutId }
                    // An existing row keeps its id so that the update hits it. A new row's id is
                    // read back from the insert's row id, and if that lookup gives null the
                    // shortcut is skipped.
                    val id = if (old != null) {
                        entry.id = old.id
                        dao.updateShortcut(entry)
                        old.id
                    } else {
                        dao.findIdByRowId(dao.insertShortcut(entry)) ?: continue
                    }
                    entry.id = id
                    val item = model.findShortcut(id) as? ShortcutInfo2
                    val pinned = (entry.flags and 2) == 2
                    // A pinned shortcut with no model item adds one, and a pinned one with an item
                    // queues an update. An unpinned shortcut that still has an item is removed
                    // from the model, while its row stays.
                    when {
                        pinned && item == null -> tracker.addItem(ShortcutInfo2(host, entry))
                        pinned -> tracker.addChange(ShortcutChange(item!!, entry), true)
                        item != null -> tracker.removeItem(Anchor(id, 2))
                    }
                }
                // Rows whose shortcut id the system no longer lists are deleted, and any model
                // item for them is removed.
                val gone = stored.filter { old -> current.none { it.getId() == old.shortcutId } }
                for (old in gone) {
                    dao.deleteById(old.id)
                    if (model.findShortcut(old.id) != null) tracker.removeItem(Anchor(old.id, 2))
                }
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }
        }
        return tracker
    }

    /** A shortcut item takes its stored row's new state when the changes are dispatched. */
    private class ShortcutChange(override val item: ShortcutInfo2, private val entry: ShortcutInfo3) :
        ItemChangeTracker.ItemChange() {
        override fun dispatch() = item.update(entry)
    }
}
