package dralalio.launcher.stream

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A post of the news stream (table Post), with its vote options (table VoteOption).
 */
@Entity(tableName = "Post")
class Post(
    @PrimaryKey val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    @ColumnInfo(name = "img_url") val imgUrl: String?,
    val content: String?,
    val flags: Int,
)

/**
 * With CASCADE, deleting a post deletes its options and changing its id rewrites theirs; the index
 * on post serves those lookups.
 */
@Entity(
    tableName = "VoteOption",
    foreignKeys = [ForeignKey(entity = Post::class, parentColumns = ["id"], childColumns = ["post"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["post"])]
)
class VoteOption(
    @PrimaryKey val id: Int,
    val post: Int,
    val data: String,
)
