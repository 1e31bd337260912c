/*
 * A Room entity holding one activity's label, icon bytes, colour, dates, categories and usage
 * figures. The short constructor leaves id, icon colour, store category, usage and rank at 0 and
 * icon, label and normalized label empty; statusTime aliases a stored column and iconTime is never
 * stored.
 */
package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The stored record of one launcher activity (table App): one row per package, class and user
 * serial number.
 */
@Entity(
    tableName = "App",
    indices = [Index(value = ["package_name", "class_name", "user"], name = "app_entity_pcu_index", unique = true)]
)
/**
 * The unique index makes a second row for the same package, class and user conflict on insert; id
 * has no autoGenerate, so it holds whatever id the code sets.
 */
class IconPack(
    @PrimaryKey var id: Int,
    @ColumnInfo(name = "package_name") var packageName: String,
    @ColumnInfo(name = "class_name") var className: String,
    var user: Long,
    var flags: Int,
    var icon: ByteArray,
    @ColumnInfo(name = "icon_color") var iconColor: Int,
    @ColumnInfo(name = "version_code") var versionCode: Long,
    @ColumnInfo(name = "install_date") var installDate: Long,
    @ColumnInfo(name = "added_to_db_date") var addedToDbDate: Long,
    @ColumnInfo(name = "last_updated_date") var lastUpdatedDate: Long,
    var label: String,
    @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
    var categories: Int,
    @ColumnInfo(name = "store_cat") var storeCat: Int,
    var usage: Int,
    var rank: Int,
) {
    /** A new entry, before its label and icon are set. */
    @Ignore
    constructor(
        flags: Int,
        packageName: String,
        className: String,
        user: Long,
        categories: Int,
        versionCode: Long,
        installDate: Long,
        lastUpdatedDate: Long,
        addedToDbDate: Long,
    ) : this(0, packageName, className, user, flags, ByteArray(0), 0, versionCode, installDate, addedToDbDate,
        lastUpdatedDate, "", "", categories, 0, 0, 0)

    /**
     * When the entry was last hidden or disabled: kept in last_updated_date, which the app list
     * check compares with 3 and 14 days.
     */
    var statusTime: Long
        get() = lastUpdatedDate
        set(value) {
            // statusTime and lastUpdatedDate are one stored column, so setting either changes the
            // other.
            lastUpdatedDate = value
        }

    /** The package's update time the icon was loaded at (not stored). */
    @Ignore
    var iconTime: Long = 0L
}
