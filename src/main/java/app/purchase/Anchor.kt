package app.purchase

import androidx.room.ColumnInfo

/**
 * The key of one item of the launcher: its id and its type (0 app, 1 widget, 2 shortcut, 4 Sesame
 * action, 5 pinned shortcut). Stored in the database as item_id and item_type.
 */
data class Anchor(
    @ColumnInfo(name = "item_id") val itemId: Int,
    @ColumnInfo(name = "item_type") val itemType: Int,
)
