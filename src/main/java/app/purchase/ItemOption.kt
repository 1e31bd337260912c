package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One item's stored option (table ItemOption): [value] under the item's [Anchor.storageKey]. */
@Entity(tableName = "ItemOption")
class ItemOption(
    @PrimaryKey @ColumnInfo(name = "item_key") val key: Long,
    val value: Int,
)
