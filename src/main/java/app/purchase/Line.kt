/*
 * A Room entity for contextual profiles, sortable by how recently each one was triggered.
 */
package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A contextual profile (table ContextualProfile): its own feed of apps ([id] is the feed type it
 * fills), named by [uuid]. Profiles order by the time they were last triggered.
 */
@Entity(tableName = "ContextualProfile", indices = [Index(value = ["uuid"], unique = true)])
data class Line(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "feed_type") val id: Int,
    val uuid: String,
    val flags: Int,
    @ColumnInfo(name = "creation_time") val creationTime: Long,
    @ColumnInfo(name = "last_trigger_time") val lastTriggerTime: Long,
) : Comparable<Line> {
    /**
     * Ascending by last trigger time, then creation time, then id: of two profiles triggered at
     * the same time, the one created earlier sorts first.
     */
    override fun compareTo(other: Line): Int =
        compareValuesBy(this, other, Line::lastTriggerTime, Line::creationTime, Line::id)
}
