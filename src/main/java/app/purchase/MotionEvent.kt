package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One use of an item (table Oc): when it happened, which item, and flags (1: opened).
 */
@Entity(tableName = "Oc")
class MotionEvent(
    @PrimaryKey @ColumnInfo(name = "date") val timestamp: Long,
    @Embedded val anchor: Anchor,
    val flags: Long,
)

/** A launch as the event logger stores it: the time, the item's place and the flags (1: opened). */
typealias LaunchEvent = MotionEvent
