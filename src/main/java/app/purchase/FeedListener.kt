/*
 * Every method has an empty default, so listeners override only what they need; matches defaults
 * to true, so such a listener accepts every feed. The two onItemsChanged overloads differ by the
 * leading index.
 */
package app.purchase

/**
 * Told about changes of the app list's feeds: items added to, removed from or replaced in the feed
 * [matches] accepts, and items of the whole list created, changed or deleted.
 */
interface FeedListener {
    fun matches(index: Int): Boolean = true

    fun onItemAdded(index: Int, item: Item) {}

    fun onItemRemoved(index: Int, item: Item) {}

    fun onItemsChanged(index: Int, previous: List<Item>, items: List<Item>, added: List<Item>, removed: List<Item>) {}

    fun onItemsChanged(created: List<Item>, allItems: List<Item>, deleted: List<Item>) {}
}
