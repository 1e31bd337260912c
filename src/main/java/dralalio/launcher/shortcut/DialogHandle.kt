package dralalio.launcher.shortcut

import androidx.room.ColumnInfo

/**
 * The part of a stored shortcut that the shortcut check compares with the system's: its id,
 * package, user, rank and time of last change.
 */
class DialogHandle(
    @ColumnInfo(name = "shortcut_id") val shortcutId: String,
    @ColumnInfo(name = "package_name") val packageName: String,
    val user: Long,
    val rank: Int,
    @ColumnInfo(name = "time_stamp") val lastUpdated: Long,
)
