/*
 * Room access to the Widget table: reads, inserts and deletes whole WidgetData rows, and updates
 * flags, size and alignment by provider component.
 */
package dralalio.launcher.widget

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WidgetDao {
    @Query("SELECT * FROM Widget")
    fun getAllWidgets(): List<WidgetData>

    /**
     * Returns the primary-key ids of the rows for that package in that user's profile; empty when
     * none match.
     */
    @Query("SELECT id FROM Widget WHERE package_name = :packageName AND user = :user")
    fun findIdsByPackage(packageName: String, user: Long): IntArray

    /**
     * A row with an existing id is overwritten rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(widget: WidgetData)

    @Delete
    fun remove(widget: WidgetData)

    @Query("DELETE FROM Widget")
    fun deleteAll()

    /**
     * This and the updates below match on package and class only, so every row of that provider,
     * in any user, is changed.
     */
    @Query("UPDATE Widget SET flags = :flags WHERE package_name = :packageName AND class_name = :className")
    fun updateFlags(packageName: String, className: String, flags: Int)

    @Query("UPDATE Widget SET width = :width, height = :height WHERE package_name = :packageName AND class_name = :className")
    fun updateSize(packageName: String, className: String, width: Int, height: Int)

    @Query("UPDATE Widget SET alignment = :alignment WHERE package_name = :packageName AND class_name = :className")
    fun updateAlignment(packageName: String, className: String, alignment: Int)
}
