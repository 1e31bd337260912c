/*
 * A Room DAO over the Purchase table that reads all rows once or as observable LiveData. It
 * updates single columns of the row matched by purchase_token, clears the table and bulk-inserts
 * rows.
 */
package app.purchase

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class PurchaseDao {
    @Query("SELECT * FROM Purchase")
    abstract fun getAppsLiveData():LiveData<List<PurchaseRecord>>

    @Query("SELECT * FROM Purchase")
    abstract fun getAllApps():List<PurchaseRecord>

    /**
     * ORs value into flags so that bits already set stay set; for example, flags 0b0101 with value
     * 0b0010 becomes 0b0111.
     */
    @Query("UPDATE Purchase SET flags = flags | :value WHERE purchase_token = :id")
    abstract fun setFlagSetting(id:String, value:Int)

    /**
     * Overwrites flags completely, unlike setFlagSetting.
     */
    @Query("UPDATE Purchase SET flags = :value WHERE purchase_token = :id")
    abstract fun setIntSetting(id:String, value:Int)

    @Query("UPDATE Purchase SET purchase_time = :value WHERE purchase_token = :id")
    abstract fun setLongSetting(id:String, value:Long)

    @Query("UPDATE Purchase SET jwt = :value WHERE purchase_token = :id")
    abstract fun setStringSetting(id:String, value:String)

    @Query("UPDATE Purchase SET sku = :packageName WHERE purchase_token = :id")
    abstract fun setAppPackage(id:String, packageName:String)

    @Query("UPDATE Purchase SET order_id = :uri WHERE purchase_token = :id")
    abstract fun setAppUri(id:String, uri:String)

    /**
     * Rewrites the matching column itself, so later calls for this row must pass the new token.
     */
    @Query("UPDATE Purchase SET purchase_token = :category WHERE purchase_token = :id")
    abstract fun setAppCategory(id:String, category:String)

    @Query("DELETE FROM Purchase")
    abstract fun deleteAll()

    /**
     * On a conflict, the existing row is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertApps(applications: List<PurchaseRecord>)
}
