package dralalio.launcher.shortcut

import app.purchase.PackageUserEntry
import app.purchase.WidgetHost
import dralalio.launcher.core.DialogHost
import dralalio.launcher.util.ShortcutEntryList
import kotlinx.coroutines.ExXuy80kpme3DKfyOLBILxN
import kotlinx.coroutines.oEvZ50Lfjps
import kotlinx.coroutines.withContext

class CheckShortcutsChangedTask(
    private val app: DialogHost,
    val callback: IconEntry,
    private val sourceStore: WidgetHost
) {

    init {
        app.ExXuy80kpme3DKfyOLBILxN {
            // The comparison runs off the calling context, and only a non-empty result reaches the
            // callback.
            val changed = withContext(oEvZ50Lfjps.cy1z3aJUgG2D34NDdbPQ7P()) {
                computeChangedShortcuts()
            }
            if (changed.isNotEmpty()) {
                callback.onShortcutsLoaded(changed)
            }
        }
    }

    // Collects the entries that differ between the stored shortcuts and the current ones.
    fun computeChangedShortcuts(): ShortcutEntryList<PackageUserEntry> {
        val dao = app.getDatabase().shortcutDao()
        val result = ShortcutEntryList<PackageUserEntry>()
        val entriesToAdd = ArrayList<ShortcutInfo4>()
        val dbEntries = ArrayList<ShortcutInfo4>(dao.getPackageSummaries())
        val launcherEntries = ArrayList<ShortcutInfo4>(sourceStore.getPinnedShortcuts())

        for (dbEntry in dbEntries) {
            var matchIndex = -1
            for ((index, launcherEntry) in launcherEntries.withIndex()) {
                // Entries are matched by id, package and rank together; a change in any of these
                // counts as a removal plus an addition.
                if (dbEntry.id == launcherEntry.id &&
                    dbEntry.packageName == launcherEntry.packageName &&
                    dbEntry.rank == launcherEntry.rank
                ) {
                    matchIndex = index
                    // A matched pair with a different lastUpdated is reported once, using the
                    // current entry.
                    if (dbEntry.lastUpdated != launcherEntry.lastUpdated) {
                        entriesToAdd.add(launcherEntry)
                    }
                    break
                }
            }
            if (matchIndex >= 0) {
                // Removing matches leaves only current entries that have no stored counterpart.
                launcherEntries.removeAt(matchIndex)
            } else {
                // A stored entry with no current match is reported as removed.
                entriesToAdd.add(dbEntry)
            }
        }

        if (launcherEntries.isNotEmpty()) {
            entriesToAdd.addAll(launcherEntries)
        }

        for (entry in entriesToAdd) {
            // Each result keeps only package and rank, so duplicates can occur.
            result.add(PackageUserEntry(entry.packageName, entry.rank))
        }

        return result
    }
}
