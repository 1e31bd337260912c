package app.purchase

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert

/**
 * The apps (table App): one row per launcher activity and user, with its icon, label and usage.
 */
@Dao
abstract class LauncherDatabase{
    @get:Query("SELECT id, package_name, class_name, user, flags, version_code, last_updated_date, added_to_db_date FROM App")
    abstract val columns: Array<StoredAppEntry>
    @get:Query("SELECT id, label AS title, normalized_label AS description, user AS priceMicros, flags, usage AS count, package_name AS sku, class_name AS token, categories AS state, rank AS quantity, install_date AS timestamp FROM App")
    abstract val schemas: Array<ProductInfo>
    @Query("SELECT * FROM App WHERE package_name = :packageName AND class_name = :componentName AND user = :userId")
    abstract fun createEntry(packageName: String, componentName: String, userId: Long): IconPack

    @get:Query("SELECT * FROM App")
    abstract val allEntries: Array<IconPack>
    @Query("SELECT id FROM App WHERE package_name = :packageName AND user = :userId LIMIT 1")
    abstract fun findId(packageName: String, userId: Long): Int?
    @Query("SELECT MAX(id) FROM App")
    abstract fun findLatestId(): Int?
    @Insert
    abstract fun addEntries(vararg entries: IconPack)
    @Query("UPDATE App SET usage = :value WHERE id = :id")
    abstract fun updateUsage(id: Int, value: Int)
    @Delete
    abstract fun deleteEntry(entry: IconPack)
    @Query("SELECT * FROM App WHERE package_name = :packageName AND user = :userId")
    abstract fun findEntries(packageName: String, userId: Long): List<IconPack>
    @Query("SELECT * FROM App WHERE install_date >= :time ORDER BY install_date DESC")
    abstract fun findEntriesSince(time: Long): List<IconPack>
    /** The ids of the apps installed since [time], newest first, at most [limit]. */
    @Query("SELECT id FROM App WHERE install_date >= :time ORDER BY install_date DESC LIMIT :limit")
    abstract fun recentAppIds(time: Long, limit: Int): List<Int>
    @Query("SELECT EXISTS(SELECT 1 FROM App WHERE package_name = :packageName)")
    abstract fun exists(packageName: String): Boolean
    @Query("SELECT id FROM App WHERE package_name = :packageName AND class_name = :componentName AND user = :userId")
    abstract fun findIdByPath(packageName: String, componentName: String, userId: Long): Int?
    @Query("DELETE FROM App WHERE id IN (:ids)")
    abstract fun removeIndices(ids: IntArray)
    @Upsert
    abstract fun upsertAll(entries: List<IconPack>)
    @Query("SELECT id FROM App WHERE install_date >= :time ORDER BY install_date DESC LIMIT :limit")
    abstract fun findIds(time: Long, limit: Int): List<Int>
    @Query("DELETE FROM App WHERE id IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>)
    @Query("SELECT id FROM App WHERE package_name = :packageName AND user = :userId")
    abstract fun findIndices(packageName: String, userId: Long): IntArray

    @Query("SELECT * FROM App WHERE id = :id")
    abstract fun findEntry(id: Int): IconPack
    @Query("SELECT COUNT(*) FROM App WHERE package_name IN (:packageNames)")
    abstract fun countMatching(packageNames: List<String>): Int
    @Query("SELECT COUNT(*) FROM App WHERE package_name = :packageName")
    abstract fun countByName(packageName: String): Int

    @Query("SELECT icon FROM App WHERE package_name = :packageName AND class_name = :componentName AND user = :userId")
    abstract fun loadBlob(packageName: String, componentName: String, userId: Long): ByteArray

    @Query("DELETE FROM App")
    abstract fun clearAll()
    @Update
    abstract fun saveEntry(entry: IconPack)
    // Writes back the entries the icon reload rewrote (IconReloadTask).
    @Update
    abstract fun updateAll(vararg entries: IconPack)

    @Query("SELECT icon FROM App WHERE id = :id")
    abstract fun loadData(id: Int): ByteArray

    @Insert
    abstract fun insertAll(entries: List<IconPack>)

    fun isPresent(s: String): Boolean {
        // Both zero matches and duplicate matches give false.
        return countByName(s) == 1
    }

    fun existsAll(list: List<String>): Boolean {
        return list.all { exists(it) }
    }

    // The ranker runs it inside a transaction.
    open fun applyAll(entries: Array<AppUsageRanker.AppUsageEntry?>) {
        for (entry in entries)
        // Null slots in the array are skipped.
        if (entry != null)
        {

            // Only entries without flags can be stored
            val savedata = entry.app.getBinder()
            if (savedata.type != 0)
                // check(false) throws IllegalStateException, which ends the loop; entries before
                // it have already been updated.
                check(false)

            // Usage is keyed by the save data's id and set to the entry's usage level. (It was
            // set to lastUsed, the time until which further uses are not counted: a timestamp, not
            // the level the model reads back as the app's usage.)
            updateUsage(savedata.id, entry.level)
        }

    }

}
