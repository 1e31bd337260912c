package app.purchase

import androidx.room.ColumnInfo

/**
 * What the app list check compares with the system: the key and the version of one stored app.
 */
class StoredAppEntry(
    val id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String,
    val user: Long,
    val flags: Int,
    @ColumnInfo(name = "version_code") val versionCode: Long,
    @ColumnInfo(name = "last_updated_date") val lastUpdatedDate: Long,
    @ColumnInfo(name = "added_to_db_date") val addedToDbDate: Long,
)
