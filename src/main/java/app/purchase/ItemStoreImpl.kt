/*
 * Keeps item lists in a synchronized in-memory map keyed by item id and type, and copies each list
 * when it is stored.
 */
package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * An item of the model by id and type (0 an app, 1 a widget, 2 a shortcut). The history keeps the
 * keys of removed items in table RemovedItem ([HistoryDao.insertAll]).
 */
@Entity(tableName = "RemovedItem", primaryKeys = ["item_id", "item_type"])
data class ItemKey(@ColumnInfo(name = "item_id") val id: Int, @ColumnInfo(name = "item_type") val type: Int)

/** One stored entry of an item's list in an [ItemStore]. */
class ItemEntry

/** The [ItemStore] the app keeps in memory: each key's list as it was last stored. */
class ItemStoreImpl : ItemStore {
    private val lists = HashMap<ItemKey, List<ItemEntry>>()

    override fun store(globalId: ItemKey, list: List<ItemEntry>) = synchronized(lists) {
        // The copy detaches the stored list from the caller's, so later edits to that list do not
        // change what load returns.
        lists[globalId] = ArrayList(list)
    }

    override fun load(globalId: ItemKey): List<ItemEntry> = synchronized(lists) {
        // An unknown key loads as an empty list, the same as a key stored with an empty list.
        lists[globalId] ?: emptyList()
    }
}
