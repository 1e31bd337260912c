/*
 * Plain Room queries over table Oc; both inserts replace a row whose key already exists.
 */
package app.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The usage history: one [MotionEvent] per use of an app or shortcut.
 */
@Dao
interface HistoryDao {
    /**
     * BETWEEN includes both ends, e.g. 100 to 200 returns events at 100 and at 200, earliest
     * first.
     */
    @Query("SELECT * FROM Oc WHERE date BETWEEN :from AND :to ORDER BY date")
    fun eventsBetween(from: Long, to: Long): Array<MotionEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: MotionEvent)

    /**
     * Both id and type must match; DeleteShortcutsTask passes type 0.
     */
    @Query("DELETE FROM Oc WHERE item_id = :id AND item_type = :type")
    fun deleteByComponent(id: Int, type: Int)

    @Query("DELETE FROM Oc")
    fun clear()

    /** Records the keys of items whose rows are deleted (the shortcuts a full reload drops). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(keys: List<ItemKey>)
}
