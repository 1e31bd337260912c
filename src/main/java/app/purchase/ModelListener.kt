/*
 * A callback for batches of added, updated and removed model items.
 */
package app.purchase

/** Told when items of the model were added, updated or removed. */
interface ModelListener {
    fun onItemsChanged(added: List<Item>, updated: List<Item>, removed: List<Item>)
}
