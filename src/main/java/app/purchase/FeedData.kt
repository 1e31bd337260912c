/*
 * Stores one feed's ordered items, mirrors each change into an atomic reference, and after an
 * insert, replace or removal queues a background save of the list. Inserts and replacements drop
 * duplicates, every path except setItems validates ids, and inserted items are removed from parent
 * feeds. Listener callbacks reach matching registry listeners only when type is 0, and
 * removeItemsSilently skips them.
 */
package app.purchase

import dralalio.launcher.core.DialogHost
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Feed of items.
 * Keeps a snapshot of its items for reads from other threads and saves changes in the background.
 */
open class FeedData(
    store: AppListStore,
    scope: DialogHost,
    index: Int,
    type: Int,
    items: List<Item> = emptyList()
) : FeedBase(store, scope, index, type), Iterable<Item> {
    private var items: List<Item> = items
    private var parent: List<FeedData>? = null
    /**
     * Always set right after items, so getItemsSnapshot returns the latest list from any thread.
     */
    private val itemsRef: AtomicReference<List<Item>> = AtomicReference(items)

    init {
        // Default feeds register themselves with the store
        if (type == 0) store.addSection(this)
    }

    open val isSaveEnabled: Boolean
        get() = true

    private fun saveFeed() {
        // Subclasses can override isSaveEnabled to turn persistence off.
        if (!isSaveEnabled) return
        // Captured before launching, so the save writes the list as it was at this call even if
        // items changes first.
        val snapshot = items
        val message = "Save feed: $this"
        scope.launch(saveDispatcher) {
            try {
                // A list with duplicates throws here; the error is logged and nothing is written.
                require(snapshot.distinct().size == snapshot.size)
                scope.database.settingsDao().addSpansFromItems(index, type, snapshot)
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }
        }
    }

    override fun insertAll(newItems: List<Item>) {
        val current = items
        // For example, current [a, b] and new [b, c, c] add only [c].
        val distinct = newItems.filter { it !in current }.distinct()
        // Nothing new means no callbacks, parent update or save.
        if (distinct.isEmpty()) return

        distinct.forEach { it.requireValidId() }

        val updated = current + distinct
        items = updated
        itemsRef.set(updated)

        if (type == 0) {
            distinct.forEach { item ->
                registry.listenersList.forEach { listener ->
                    if (listener.matches(index)) listener.onItemAdded(index, item)
                }
            }
        }

        // Each parent drops the inserted items through updateAll, notifying its own listeners if
        // its type is 0.
        parent?.forEach { it.updateAll(distinct) }
        saveFeed()
    }

    override fun replaceAll(newItems: List<Item>) {
        val previous = items
        // Keeps the first occurrence of each item.
        val updated = newItems.distinct()
        updated.forEach { it.requireValidId() }
        items = updated
        itemsRef.set(updated)

        if (type == 0) {
            // For example, previous [a, b] and new [b, c] give added [c] and removed [a].
            val added = updated.filterNot { it in previous }
            val removed = previous.filterNot { it in updated }
            // Listeners receive the raw newItems, duplicates included, next to the deduplicated
            // added and removed lists.
            registry.listenersList.forEach { listener ->
                if (listener.matches(index)) listener.onItemsChanged(index, previous, newItems, added, removed)
            }
            // Unlike insertAll, parents are updated here only for type 0 feeds.
            parent?.forEach { it.updateAll(added) }
        }

        saveFeed()
    }

    override fun updateAll(newItems: List<Item>) {
        removeItemsInternal(newItems, true)
    }

    private fun removeItemsInternal(salts: List<Item>, forceDispatch: Boolean) {
        val current = items
        // An empty feed or no matching items returns early without saving.
        if (current.isEmpty()) return

        val filtered = current.filter { it in salts }
        if (filtered.isEmpty()) return

        filtered.forEach { it.requireValidId() }

        // Removes every occurrence of each matched item.
        val updated = current.filterNot { it in filtered }
        items = updated
        itemsRef.set(updated)

        if (forceDispatch && type == 0) {
            filtered.forEach { item ->
                registry.listenersList.forEach { listener ->
                    if (listener.matches(index)) listener.onItemRemoved(index, item)
                }
            }
        }

        saveFeed()
    }

    /**
     * Skips deduplication, id checks, callbacks and saving.
     */
    fun setItems(newItems: List<Item>) {
        items = newItems
        itemsRef.set(newItems)
    }

    fun getItems(): List<Item> = items

    /**
     * Falls back to an empty list if the reference holds null.
     */
    fun getItemsSnapshot(): List<Item> = itemsRef.get() ?: emptyList()

    fun containsItem(element: Item?): Boolean = element in items

    fun indexOfItem(element: Item?): Int = items.indexOf(element)

    override fun isSupported(): Boolean {
        return items.isNotEmpty()
    }

    /**
     * Indexes 0, 3, 8 and unknown values all label as DefaultFeed with the number.
     */
    private fun getLabel(): String = when (type) {
        0 -> when (index) {
            0 -> "DefaultFeed($index)"
            1 -> "Media"
            2 -> "Imported"
            4 -> "Favorites"
            5 -> "Home widget"
            6 -> "Most used"
            7 -> "Most used blacklist"
            9 -> "Blacklist"
            else -> "DefaultFeed($index)"
        }
        1 -> "ActionFeed($index)"
        2 -> "ContextualFeed($index)"
        else -> "Feed($type|$index)"
    }

    open fun removeItemsSilently(newItems: List<Item>) {
        removeItemsInternal(newItems, false)
    }

    override fun iterator(): Iterator<Item> {
        return items.iterator()
    }

    override fun toString(): String = "${getLabel()}: $items"

    /**
     * Type is ignored, so feeds of different types with the same index are equal.
     */
    override fun hashCode(): Int = index

    override fun equals(other: Any?): Boolean =
        other is FeedData && other.index == index

    fun setParent(parentFeed: List<FeedData>) {
        this.parent = parentFeed
    }
}
