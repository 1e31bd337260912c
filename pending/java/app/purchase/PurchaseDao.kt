package app.purchase

import androidx.lifecycle.LiveData

/**
 * Each setter updates one column of the record with the given id.
 */
abstract class PurchaseDao {
    abstract fun getAppsLiveData():LiveData<List<PurchaseRecord>>

    abstract fun getAllApps():List<PurchaseRecord>

    abstract fun setFlagSetting(id:String, value:Int)

    abstract fun setIntSetting(id:String, value:Int)

    abstract fun setLongSetting(id:String, value:Long)

    abstract fun setStringSetting(id:String, value:String)

    abstract fun setAppPackage(id:String, packageName:String)

    abstract fun setAppUri(id:String, uri:String)

    abstract fun setAppCategory(id:String, category:String)

    abstract fun insertApps(applications: List<PurchaseRecord>)
}
