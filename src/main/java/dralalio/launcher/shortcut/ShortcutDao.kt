/*
 * Declares the Room queries over the Shortcut table, and Room generates the implementation. Most
 * reads filter by package, class name, shortcut id and user, and several narrow to pinned rows
 * with the flags test. The projections that return DialogHandle feed the change check, which
 * compares stored rows with live shortcuts. The usage column is written one row at a time by
 * setPosition, or in bulk through restoreItems, which runs the helper's loop inside a transaction.
 */
package dralalio.launcher.shortcut

import app.purchase.AppUsageRanker.AppUsageEntry
import dralalio.launcher.shortcut.ShortcutDao.ShortcutDaoHelper.applyRanks
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert

/**
 * The stored shortcuts (table Shortcut). Flags bit 2 marks a pinned shortcut.
 */
@Dao
interface ShortcutDao {
    @Query("SELECT * FROM Shortcut WHERE flags & 2 != 0")
    fun getPinnedShortcuts(): List<ShortcutInfo3>
    @Query("SELECT * FROM Shortcut WHERE type = 0")
    fun getShortcuts(): List<ShortcutInfo3>
    @Query("SELECT id FROM Shortcut WHERE user = :user")
    fun getIdsForUser(user: Int): List<Int>
    @Query("SELECT * FROM Shortcut WHERE user = :user")
    fun getShortcutsForUser(user: Long): List<ShortcutInfo3>
    @Query("SELECT * FROM Shortcut")
    fun getAllShortcuts(): List<ShortcutInfo3>
    @Query("SELECT * FROM Shortcut WHERE id = :id")
    fun loadShortcut(id: Int): ShortcutInfo3?
    @Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND class_name = :className AND user = :user LIMIT 1")
    fun findIdByComponent(packageName: String, className: String, user: Long): Int?
    @Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND user = :user LIMIT 1")
    fun findIdByPackage(packageName: String, user: Long): Int?
    @Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND user = :user")
    fun findIdsByPackage(packageName: String, user: Long): IntArray
    /**
     * Pairs with insertShortcut, whose returned Long is the SQLite rowid, to turn a fresh insert
     * into its id.
     */
    @Query("SELECT id FROM Shortcut WHERE rowid = :rowId")
    fun findIdByRowId(rowId: Long): Int?
    @Query("DELETE FROM Shortcut WHERE id = :id")
    fun deleteById(id: Int)
    @Query("DELETE FROM Shortcut WHERE id IN (:ids)")
    fun deleteByIds(ids: List<Int>)
    @Query("DELETE FROM Shortcut")
    fun deleteAll()
    /**
     * REPLACE removes any row whose key conflicts before inserting, so the old row's values are
     * lost rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOne(shortcut: ShortcutInfo3)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(shortcuts: List<ShortcutInfo3>)
    /**
     * Rows are matched by primary key, and ones not in the table are skipped without error.
     */
    @Update
    fun updateAll(shortcuts: List<ShortcutInfo3>)
    /**
     * ORs in the pinned bit and leaves the other flag bits as they were.
     */
    @Query("UPDATE Shortcut SET flags = flags | 2 WHERE id IN (:ids)")
    fun updateIds(ids: IntArray)
    /**
     * Inserts when the primary key is new and updates the existing row otherwise.
     */
    @Upsert
    fun saveShortcut(shortcut: ShortcutInfo3)
    @Update
    fun markDirty(shortcut: ShortcutInfo3)
    @Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND shortcut_id = :className AND user = :user LIMIT 1")
    fun addShortcut(packageName: String, className: String, user: Long): ShortcutInfo3
    @Query("SELECT shortcut_id, package_name, user, rank, time_stamp FROM Shortcut WHERE package_name = :packageName AND user = :user")
    fun queryByPackage(packageName: String, user: Long): List<DialogHandle>
    /**
     * Returns only pinned rows, so the change check never compares unpinned shortcuts.
     */
    @Query("SELECT shortcut_id, package_name, user, rank, time_stamp FROM Shortcut WHERE flags & 2 != 0")
    fun getPackageSummaries(): List<DialogHandle>
    @Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND class_name = :className AND user = :user")
    fun queryByComponentAll(packageName: String, className: String, user: Long): List<ShortcutInfo3>
    /**
     * Unlike queryByComponentAll, keeps only pinned rows and sorts them by ascending rank.
     */
    @Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND class_name = :className AND user = :user AND flags & 2 != 0 ORDER BY rank")
    fun queryByComponent(packageName: String, className: String, user: Long): List<ShortcutInfo3>
    @Query("UPDATE Shortcut SET usage = :position WHERE id = :rowId")
    fun setPosition(rowId: Int, position: Int)
    /** Writes the shortcuts' usage levels of the most-used ranking, all or none. */
    @Transaction
    fun restoreItems(items: List<AppUsageEntry>) = applyRanks(items)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertShortcut(shortcut: ShortcutInfo3): Long
    @Update
    fun updateShortcut(shortcut: ShortcutInfo3)
    @Query("SELECT id FROM Shortcut WHERE shortcut_id = :combinedId LIMIT 1")
    fun findIdByCombinedId(combinedId: String): Int?
    @Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND shortcut_id = :combinedId LIMIT 1")
    fun findIdByComponentAll(packageName: String, combinedId: String): Int?

    object ShortcutDaoHelper {
        // Lets Java call applyRanks as a static method that takes the DAO as its first argument.
        @JvmStatic
        fun ShortcutDao.applyRanks(entries: List<AppUsageEntry>) {
            for (entry in entries) {
                val anchor = entry.app.getBinder()
                // A binder whose type is not 2 throws IllegalStateException. Inside restoreItems
                // that aborts the transaction, so earlier setPosition writes of the same call are
                // rolled back.
                check(anchor.type == 2)
                setPosition(anchor.id, entry.level)
            }
        }
    }
}
