package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/**
 * One row of the Feed table: the item [anchor] at position [index] of the feed [from] (favorites,
 * media, hidden apps...) of type [to].
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class Span(
    @ColumnInfo(name = "id") val from: Int,
    @ColumnInfo(name = "type") val to: Int,
    @Embedded val anchor: Anchor,
    @ColumnInfo(name = "item_index") val index: Int,
)
