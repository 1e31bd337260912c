/*
 * Saves and loads ItemEntry lists per ItemKey; DEFAULT is one shared ItemStoreImpl instance.
 */
package app.purchase

interface ItemStore {

    fun store(globalId: ItemKey, list: List<ItemEntry>)

    fun load(globalId: ItemKey): List<ItemEntry>

    companion object {
        @JvmField
        val DEFAULT: ItemStore = ItemStoreImpl()
    }
}
