package dralalio.launcher.shortcut

import app.purchase.AppUsageRanker.AppUsageEntry

interface ShortcutDao {
    fun getPinnedShortcuts(): List<ShortcutInfo3>
    fun getShortcuts(): List<ShortcutInfo3>
    fun getIdsForUser(user: Int): List<Int>
    fun getShortcutsForUser(user: Long): List<ShortcutInfo3>
    fun getAllShortcuts(): List<ShortcutInfo3>
    fun loadShortcut(id: Int): ShortcutInfo3?
    fun findIdByComponent(packageName: String, className: String, user: Long): Int?
    fun findIdByPackage(packageName: String, user: Long): Int?
    fun findIdsByPackage(packageName: String, user: Long): IntArray
    fun findIdByRowId(rowId: Long): Int?
    fun deleteById(id: Int)
    fun deleteByIds(ids: List<Int>)
    fun deleteAll()
    fun insertOne(shortcut: ShortcutInfo3)
    fun insertAll(shortcuts: List<ShortcutInfo3>)
    fun updateAll(shortcuts: List<ShortcutInfo3>)
    fun updateIds(ids: IntArray)
    fun saveShortcut(shortcut: ShortcutInfo3)
    fun markDirty(shortcut: ShortcutInfo3)
    fun addShortcut(packageName: String, className: String, user: Long): ShortcutInfo3
    fun queryByPackage(packageName: String, user: Long): List<DialogHandle>
    fun getPackageSummaries(): List<DialogHandle>
    fun queryByComponentAll(packageName: String, className: String, user: Long): List<ShortcutInfo3>
    fun queryByComponent(packageName: String, className: String, user: Long): List<ShortcutInfo3>
    fun setPosition(rowId: Int, position: Int)
    fun restoreItems(items: List<AppUsageEntry>)

    object ShortcutDaoHelper {
        @JvmStatic
        fun ShortcutDao.applyRanks(entries: List<AppUsageEntry>) {
            for (entry in entries) {
                val anchor = entry.app.getAnchor()
                // Each rank must target an anchor of type 2; any other type fails the check and
                // throws IllegalStateException, leaving the earlier entries in the list already
                // written.
                check(anchor.getType() == 2)
                // The entry's level is stored as the new position for the row with that anchor id.
                setPosition(anchor.getId(), entry.level)
            }
        }
    }
}
