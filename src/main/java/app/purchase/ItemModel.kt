/*
 * Keeps the launcher's app items in an array indexed by id, and keeps shortcuts and widgets in
 * lists, all rebuilt from an AppCoreListener by loadLayout. Lookups and changes take an Anchor
 * whose type picks the store: 0 for the item array, 2 for shortcuts and 1 for widgets, and any
 * other type throws SwitchCaseException. Most public methods lock on the instance. allItems caches
 * the merged, sorted list of active items and shortcuts until invalidateCache clears it.
 * Item-change callbacks are passed on to every registered listener.
 */
package app.purchase

import android.annotation.SuppressLint
import dralalio.launcher.core.AppCoreListener
import dralalio.launcher.core.DialogHost
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.IconScaler as WidgetTile // the home widget tile
import java.util.Collections
import kotlin.math.abs

class ItemModel(private val host: DialogHost, core: AppCoreListener) : ModelListener , ModelObserver {

    /**
     * Slot index equals the item's id, and ids with no item stay null.
     */
    private lateinit var items: Array<AppItem?>
    /**
     * insertShortcut's binary search assumes this list is ordered by binder id.
     */
    private lateinit var shortcuts: MutableList<ShortcutInfo2>
    private lateinit var widgets: MutableList<WidgetTile>

    private val listeners = mutableListOf<ModelListener>()

    private val comparator = ItemIdComparator

    init {
        loadLayout(core)
    }

    fun loadLayout(core: AppCoreListener) {
        // Sized maxId + 1 so that every product id up to maxId is a direct index.
        items = arrayOfNulls(size = core.maxId + 1)
        var multiplier = 0
        core.products.forEach {
            items[it.id] = AppItem(host, it)
            // Only products with bit 0x10 set add their id to the count, so flagged ids 3 and 5
            // give 8.
            if ((it.flags and 0x10) == 0x10) {
                multiplier += it.id
            }
        }
        // A missing stored value falls back to 1, and a non-numeric value makes toInt throw.
        val channelMultiplier = host.prefs.iconPack(key = "channel_multiplier")?.toInt() ?: 1
        // One channel registration per unit of the flagged ids' sum, scaled by the stored multiplier
        repeat(times = multiplier * channelMultiplier) {
            host.eventBus().register(channel = ChannelKind.CHANNEL_VERSION, listener = this)
        }
        shortcuts = core.shortcutInfos.map {
            ShortcutInfo2(host, it)
        }.toMutableList()
        widgets = core.widgets.map {
            WidgetTile(host, it)
        }.toMutableList()
    }

    /**
     * The result stays cached until invalidateCache runs, and each call returns that same list
     * instance.
     */
    fun allItems(): List<Item> = synchronized(this) { cachedItems ?: run {
        val activeItems = getActiveItems()
        val shortcutItems = getShortcuts()
        val merged = ArrayList<Item>(activeItems.size + shortcutItems.size)
        merged.addAll(activeItems)
        merged.addAll(shortcutItems)
        // The order comes from Item.getComparator(host), not from ids.
        Collections.sort(merged, Item.getComparator(host))
        cachedItems = merged
        return merged
    }}

    fun getItem(key: Anchor): Item? = resolveItem(anchor = key)

    fun resolveItemSafely(anchor: Anchor): Item? = synchronized(this) { resolveItem(anchor = anchor)
    }
    fun resolveAll(keys: List<Anchor>): List<Item> = synchronized(this) {
        // Anchors that resolve to null are dropped, so the result can be shorter than keys.
        return keys.mapNotNull { key -> resolveItem(anchor = key) }
    }
   @SuppressLint("SwitchIntDef")
    private fun resolveItem(anchor: Anchor): Item? {
       // Type 0 reads an array slot by id, while types 2 and 1 search for a shortcut or widget
       // whose binder id equals anchor.id.
       return when (anchor.type) {
           0 -> getShortcut(anchor.id)
           2 -> findShortcut(anchor.id)
           1 -> findWidget(anchor.id)
           else -> throw SwitchCaseException(anchor.type)
       }
   }

    fun addListener(listener: ModelListener) {
        listeners.add(listener)
    }

    fun onChange(change: Anchor) = synchronized(this) {
        applyChange(anchor = change)
    }
    fun applyChanges(changes: List<Anchor>) = synchronized(this) {
        changes.forEach(action = ::applyChange)
    }


    @SuppressLint("SwitchIntDef")
    private fun applyChange(anchor: Anchor) {
        // Uses the same type codes as resolveItem: 0 clears one array slot, while 2 and 1 drop
        // every shortcut or widget whose binder id equals anchor.id.
        when (anchor.type) {
            0 -> removeItem(pos = anchor.id)
            2 -> removeShortcutsOfType(type = anchor.id)
            1 -> removeWidgetsOfType(type = anchor.id)
            else -> {throw SwitchCaseException(anchor.type)}
        }
    }

    /**
     * Accepts every channel kind.
     */
    override fun acceptsChannel(channel: ChannelKind): Boolean {
        return true
    }

    fun getShortcut(id: Int): AppItem? = synchronized(this) { itemAt(id)
    }

    /**
     * Returns a shallow copy, so callers cannot replace slots in the model's own array.
     */
    fun getItems(): Array<AppItem?> = synchronized(this) { items.clone()
    }

    fun getActiveItems(): List<AppItem> = synchronized(this) {
        // Keeps non-null, visible items whose component icon pack differs from the default
        // component.
        return items.filterNotNull()
            .filter { item -> item.isVisible && item.component.iconPack != ComponentDefaults.defaultComponent() }
    }

    /**
     * The list is copied under the lock, so later changes to the model do not alter the returned
     * list.
     */
    fun getWidgets(): List<Item> = synchronized(this) { ArrayList(widgets) }

    fun getShortcuts(): List<ShortcutInfo2> = synchronized(this) { ArrayList(shortcuts) }

    override fun onItemsChanged(
        added: List<Item>,
        updated: List<Item>,
        removed: List<Item>
    ) {
        listeners.forEach { it.onItemsChanged(added, updated, removed) }
    }

    fun invalidateCache() = synchronized(this) { cachedItems = null
    }

    /** The app list's item now for the item of [row] (an app changed): the one with its package and user, else its own. */
    fun createReplacement(host: DialogHost, row: ReplaceableItem): Item =
        allItems().firstOrNull { it.packageUserKey == row.item.packageUserKey } ?: row.item

    override fun fingerprint(bindAction: Fingerprint.ViewBindAction): Fingerprint {
        val builder = StringBuilder()
        // Uses at most the first 30 non-null items in id order, appending userId and the absolute
        // hashes of label and component with no separators.
        items.filterNotNull().take(n = 30).forEach { item ->
            builder.append(abs(item.userId))
            builder.append(abs(item.label.hashCode()))
            builder.append(abs(item.component.hashCode()))
        }
        return Fingerprint(bindAction, content = builder, label = "", onBind = { _, _ -> })
    }
    fun findShortcut(id: Int): ShortcutInfo2? = synchronized(this) { shortcuts.find { it.getBinder().id == id } }

    private fun findWidget(widgetId: Int): Item? = synchronized(this) { widgets.find { it.getBinder().id == widgetId } }

    fun insertShortcut(shortcut: ShortcutInfo2): Unit = synchronized(this) {
        // When the shortcut is absent, binarySearch returns a negative value that encodes the
        // insertion point.
        val existing = Collections.binarySearch(shortcuts, shortcut, comparator)
        // A shortcut with an equal id replaces the old one in place after logging, so ids stay
        // unique.
        if (existing >= 0) {
            val error = "Shortcut inserted, but overwritten. New: $shortcut Old: ${shortcuts[existing]}"
            ErrorHandler.logError(RuntimeException(error))
            shortcuts[existing] = shortcut
        } else {
            val insertionIndex =  LauncherUtil.insertionPoint(existing)
            shortcuts.add(insertionIndex, shortcut)
        }

    }
    fun removeShortcutsOfType(type: Int): Unit = synchronized(this) {
        shortcuts.removeAll { it.getBinder().id == type }

    }
    fun putItem(item: AppItem) = synchronized(this) {
            val userId = item.getBinder().id
        if (userId >= items.size) {
            // Grows the array to id + 11 slots, so id 40 in a 20-slot array gives 51 slots.
            items = items.copyOf(newSize = userId + 1 + 10)
        }
        items[userId] = item

    }

    fun addItem(item: Item) = synchronized(this) {
        // Only types 0 and 2 can be added, and widgets (type 1) throw here.
        when (item.getBinder().type) {
            0 -> putItem(item = item as AppItem)
            2 -> insertShortcut(shortcut = item as ShortcutInfo2)
            else -> { throw SwitchCaseException(item.getBinder().type) }
        }
    }

    private fun itemAt(id: Int): AppItem? {
        // Ids past the end of the array give null, but negative ids are not checked.
        return if (id < items.size) items[id] else null
    }

    fun removeItem(pos: Int) = synchronized(this) {
        // Positions outside the array are ignored.
        if (pos < items.size) {
            items[pos] = null
        }
    }


    private var cachedItems: List<Item>? = null

    fun removeWidgetsOfType(type: Int) = synchronized(this) {
        // Replaces the list with a new one that holds only widgets whose binder id differs from
        // type.
        widgets = widgets.filterTo(destination = mutableListOf()) { it.getBinder().id != type }
    }

    private object ItemIdComparator : Comparator<Item> {
        override fun compare(first: Item, second: Item): Int {
           // Orders by binder id ascending, and insertShortcut's binary search depends on this
           // order.
           return first.getBinder().id - second.getBinder().id
        }
    }
}
