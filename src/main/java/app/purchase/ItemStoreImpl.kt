package app.purchase

/** An item of the model by id and type (0 an app, 1 a widget, 2 a shortcut). */
data class ItemKey(val id: Int, val type: Int)

/** One stored entry of an item's list in an [ItemStore]. */
class ItemEntry

/** The [ItemStore] the app keeps in memory: each key's list as it was last stored. */
class ItemStoreImpl : ItemStore {
    private val lists = HashMap<ItemKey, List<ItemEntry>>()

    override fun store(globalId: ItemKey, list: List<ItemEntry>) = synchronized(lists) {
        lists[globalId] = ArrayList(list)
    }

    override fun load(globalId: ItemKey): List<ItemEntry> = synchronized(lists) {
        lists[globalId] ?: emptyList()
    }
}
