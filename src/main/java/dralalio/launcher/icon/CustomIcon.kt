/*
 * Defines the Room row for one item's chosen icon, plus two smaller shapes read from the same
 * table. The composite key gives an item a separate row for each launcher icon pack and suggestion
 * index. PendingIcon and IconData carry only the columns a query needs, not the whole row.
 */
package dralalio.launcher.icon

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index

/**
 * An icon chosen for one item (table CustomIcon): a drawable [iconResourceName] of the icon pack
 * [iconPackPackageName], or the bitmap [icon], while the launcher uses the pack
 * [launcherIconPackPackageName]. Flags bit 1: active, bit 2: applied.
 */
@Entity(
    tableName = "CustomIcon",
    primaryKeys = ["item_id", "item_type", "launcher_icon_pack_package_name", "suggestion_index"],
    indices = [Index(value = ["item_id", "item_type"]), Index(value = ["launcher_icon_pack_package_name"])]
)
/**
 * The embedded anchor must supply the item_id and item_type columns that the primary key and first
 * index name; a second row with the same item, type, launcher pack and suggestion index clashes
 * with the first.
 */
class CustomIcon(
    @Embedded val anchor: app.purchase.Anchor,
    val flags: Int,
    @ColumnInfo(name = "icon_icon_pack_package_name") val iconPackPackageName: String,
    @ColumnInfo(name = "icon_resource_name") val iconResourceName: String?,
    val icon: ByteArray?,
    @ColumnInfo(name = "icon_color") val iconColor: Int,
    @ColumnInfo(name = "launcher_icon_pack_package_name") val launcherIconPackPackageName: String,
    @ColumnInfo(name = "suggestion_index") val suggestionIndex: Int,
    val version: Int,
) {
    /** An active icon not applied yet to the app [itemId]. */
    class PendingIcon(
        val itemId: Int,
        val iconPackPackageName: String,
        val iconResourceName: String?,
        val launcherIconPackPackageName: String,
    )

    /** The stored bitmap of a custom icon and its colour. */
    class IconData(val icon: ByteArray?, val iconColor: Int)
}
