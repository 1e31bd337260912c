/*
 * Tracks pending item changes and reports them to an ItemModel listener. Additions and removals
 * reach the listener at once. Updates are queued as ItemChange objects and applied only in
 * dispatchChanges. Each ItemChange subclass checks at construction that its tile's binder id
 * matches its data's id, and its dispatch pushes that data into the tile. dispatchChanges runs the
 * queued changes in order, calls invalidateCache if any operation asked for it, then passes the
 * added, updated and removed lists to onItemsChanged.
 */
package app.purchase

import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.shortcut.ShortcutInfo3 as ShortcutData // the stored shortcut row
import dralalio.launcher.shortcut.ShortcutInfo2 as ShortcutTile // the shortcut's item
import dralalio.launcher.widget.WidgetData
import dralalio.launcher.widget.IconScaler as WidgetTile // the home widget tile

class ItemChangeTracker(private val listener: ItemModel) {

    /**
     * Set by every add or remove call, and by addChange only when invalidate is true; nothing here
     * resets it. It decides whether dispatchChanges calls invalidateCache.
     */
    private var changed = false

    private val changes = ArrayList<ItemChange>()
    private val added = ArrayList<Item>()
    private val updated = ArrayList<Item>()
    private val removed = ArrayList<Item>()

    /**
     * Uses the container's lifecycleHelper as the listener.
     */
    constructor(container: ServiceContainer) : this(container.lifecycleHelper)

    /**
     * Anchors are resolved to items before applyChanges runs, so removed gets the items that were
     * found before the change.
     */
    fun removeItems(anchors: List<Anchor>) {
        removed += listener.resolveAll(anchors)
        listener.applyChanges(anchors)
        changed = true
    }

    fun dispatchChanges() {
        // Summary of the pending changes; not used further
        val summary = "Item info changed. Added: $added Updated: $updated Removed: $removed"

        // Returns early when no list has entries. For example, a removeItem whose anchor resolved
        // to null leaves the lists empty, so neither invalidateCache nor onItemsChanged runs, even
        // though changed is true.
        if (added.isEmpty() && updated.isEmpty() && removed.isEmpty()) return

        // Queued updates are applied in insertion order, before the listener is told, so
        // onItemsChanged sees tiles that already hold their new data.
        changes.forEach { it.dispatch() }

        if (changed) listener.invalidateCache()
        listener.onItemsChanged(added, updated, removed)
    }

    /**
     * The item goes into updated now, but its data is only applied in dispatchChanges. Passing
     * false never clears an invalidation that was already requested.
     */
    fun addChange(change: ItemChange, invalidate: Boolean) {
        changes += change
        updated += change.item
        if (!changed && invalidate) changed = true
    }

    fun addItem(item: Item) {
        // The id check runs before the listener or the added list sees the item.
        item.requireValidId()
        listener.addItem(item)
        added += item
        changed = true
    }

    fun removeItem(anchor: Anchor) {
        // If the anchor does not resolve, nothing goes into removed, but onChange still runs and
        // changed is still set.
        listener.resolveItemSafely(anchor)?.let { removed += it }
        listener.onChange(anchor)
        changed = true
    }

    /**
     * A deferred update: item is what gets reported as updated, and dispatch applies the new data.
     */
    abstract class ItemChange {

        abstract val item: Item
        abstract fun dispatch()
    }

    class ShortcutChange(
            private val shortcut: ShortcutTile,
            private val info: ShortcutData
    ) : ItemChange() {

        /**
         * A tile and data with different ids throw IllegalArgumentException here, so such a pair
         * can never be queued.
         */
        init {
            if (shortcut.getBinder().id != info.id) {
                throw IllegalArgumentException("id doesn't match: ${shortcut.getBinder().id} vs ${info.id}")
            }
        }

        override val item: Item
            get() = shortcut

        override fun dispatch() {
            shortcut.update(info)
        }
    }

    class WidgetChange(
            private val widget: WidgetTile,
            private val info: WidgetData
    ) : ItemChange() {

        init {
            if (widget.getBinder().id != info.id) {
                throw IllegalArgumentException("id doesn't match: ${widget.getBinder().id} vs ${info.id}")
            }
        }

        override val item: Item
            get() = widget

        override fun dispatch() {
            widget.restoreState(info)
        }
    }

    class AddItemChange(
            override val item: AppItem,
            private val info: ProductInfo
    ) : ItemChange() {

        /**
         * Builds the ProductInfo from an icon pack. The id check in init still applies.
         */
        constructor(item: AppItem, iconPack: IconPack) : this(item, ProductInfo(iconPack))

        init {
            if (item.getBinder().id != info.id) {
                throw IllegalArgumentException("id doesn't match: ${item.getBinder().id} vs ${info.id}")
            }
        }

        override fun dispatch() {
            item.updateFrom(info)
        }
    }
}
