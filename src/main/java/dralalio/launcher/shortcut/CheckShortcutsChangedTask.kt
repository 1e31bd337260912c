/*
 * Finds which pinned shortcuts no longer agree with the live shortcut source, and reports their
 * package and user pairs. Creating the task starts the work at once. The comparison runs on the IO
 * dispatcher, and the listener is called back on the host's coroutine context only when something
 * changed. The stored summaries come from the DAO and the live keys from the source store, and
 * each stored row is matched to at most one live entry.
 */
package dralalio.launcher.shortcut

import app.purchase.PackageUserEntry
import app.purchase.WidgetHost
import dralalio.launcher.core.DialogHost
import dralalio.launcher.util.ShortcutEntryList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckShortcutsChangedTask(
    private val app: DialogHost,
    val callback: WidgetHost.ShortcutsListener,
    private val sourceStore: WidgetHost
) {

    init {
        app.launch {
            // Database and list work stay off the caller's thread, and the result comes back to
            // the launching context before the callback runs.
            val changed = withContext(Dispatchers.IO) {
                computeChangedShortcuts()
            }
            if (changed.isNotEmpty()) {
                callback.onShortcutsLoaded(changed)
            }
        }
    }

    // Collects the entries that differ between the stored shortcuts and the current ones.
    fun computeChangedShortcuts(): ShortcutEntryList<PackageUserEntry> {
        val dao = app.database.shortcutDao()
        val result = ShortcutEntryList<PackageUserEntry>()
        val entriesToAdd = ArrayList<PackageUserEntry>()
        val dbEntries = ArrayList<DialogHandle>(dao.getPackageSummaries())
        val launcherEntries = ArrayList<ShortcutInfo4>(sourceStore.allShortcutKeys)

        // A match needs id, package and rank all equal, so a rank change reads as a removed row
        // plus a new entry: stored A at rank 1 against live A at rank 2 yields A's package twice.
        for (dbEntry in dbEntries) {
            var matchIndex = -1
            for ((index, launcherEntry) in launcherEntries.withIndex()) {
                if (dbEntry.shortcutId == launcherEntry.getId() &&
                    dbEntry.packageName == launcherEntry.getPackageName() &&
                    dbEntry.rank == launcherEntry.getRank()
                ) {
                    matchIndex = index
                    if (dbEntry.lastUpdated != launcherEntry.getLastChangedTimestamp()) {
                        entriesToAdd.add(PackageUserEntry(launcherEntry.getPackageName(), launcherEntry.getUserSerial()))
                    }
                    break
                }
            }
            if (matchIndex >= 0) {
                // Removing the match keeps it from pairing with a second stored row, and it leaves
                // only the unmatched live entries for the step below.
                launcherEntries.removeAt(matchIndex)
            } else {
                entriesToAdd.add(PackageUserEntry(dbEntry.packageName, dbEntry.user))
            }
        }

        if (launcherEntries.isNotEmpty()) {
            entriesToAdd.addAll(launcherEntries.map { PackageUserEntry(it.getPackageName(), it.getUserSerial()) })
        }

        for (entry in entriesToAdd) {
            // Each result keeps only package and user, so duplicates can occur. (It was given the
            // rank in the user's place, which sent the update to no user at all.)
            result.add(entry)
        }

        return result
    }
}
