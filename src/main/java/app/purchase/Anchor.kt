/*
 * Identifies an item by type and id, with equality on both.
 */
package app.purchase

import androidx.room.ColumnInfo

/**
 * Where an item lives in the model: its [type] (0 app, 1 widget, 2 shortcut, 4 Sesame action, 5
 * shortcut entry) and its [id] within that type. [itemId] packs both into one stable list id.
 * Stored in the database as item_id and item_type.
 */
class Anchor(
    @ColumnInfo(name = "item_id") val id: Int,
    @ColumnInfo(name = "item_type") val type: Int,
) {

    /**
     * Type goes in the high 32 bits and id in the low ones, masked so a negative id cannot spill
     * into the type: type 2 with id 5 gives 8589934597.
     */
    val itemId: Long
        get() = (type.toLong() shl 32) or (id.toLong() and 0xFFFFFFFFL)

    /** The kind of item, as a launch is logged ("info_type"). */
    val value: Int
        get() = type

    /** The key of the item's stored option ([ItemOption]): [itemId]. */
    val storageKey: Long
        get() = itemId

    override fun equals(other: Any?): Boolean =
        this === other || other is Anchor && id == other.id && type == other.type

    override fun hashCode(): Int = 31 * type + id

    override fun toString(): String = "Anchor($type:$id)"
}
