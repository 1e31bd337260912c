/*
 * A base screen for picking a set of items. The picked items live in selectedItems, and a
 * scrollbar list is rebuilt from them on the first load and on each resume. When the screen is
 * reorderable, picked rows can be swapped by dragging. Subclasses supply updateItemList and may
 * narrow isSelectable, switch to suggestions mode or add an extra header.
 * updateHsiListAndScrollbarAsync snapshots the selection and builds rows on a background
 * dispatcher in this order: spacer, optional header, selected rows, suggestion rows, then one row
 * per candidate item.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.TintedIconItem
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen(launcherContext: LauncherContext,
                                    host: HostScreen,
                                    private val initialItems: List<Item>,
                                    private val reorderable: Boolean)
    : BaseItemInfoScreen(launcherContext, host, arrayOf(4, 9)) {
    /**
     * Starts as a copy of initialItems. Its order is the order of the selected rows, and drag
     * moves swap entries inside it.
     */
    val selectedItems = initialItems.toMutableList()

    private val doneIcon = ViewHolderData(context, R.drawable.ic_done_24dp)
    private val selectedHeader = TintedIconItem(context.getDrawable(R.drawable.ic_done_24dp),
                                                launcherContext.context.getString(R.string.section_current_selection),
                                                ScrollSection.SELECTED)
    private val suggestionsHeader = TintedIconItem(context.getDrawable(R.drawable.ic_light_bulb_24dp),
                                                   launcherContext.context.getString(R.string.add_favorites_suggestions_title),
                                                   ScrollSection.SUGGESTIONS)

    /**
     * Holds the number of candidate items from the last rebuild. It leaves out the spacer, the
     * header, the selected rows and the suggestion rows.
     */
    var itemCount = 0
        private set
    private var listLoaded = false
    private var suggestionsMode = false

    override fun getSelectionSummary(): CharSequence {
        val count = selectedItems.size
        return hostContext.context.resources.getQuantityString(
            R.plurals.select_apps,
            count,
            count)
    }

    /**
     * The first call only marks the list as loaded, builds it from the current selection and
     * returns false. Every later call goes to the base class.
     */
    override fun tryInitialLoad() : Boolean {
        if (!listLoaded) {
            listLoaded = true
            updateItemList(selectedItems)
            return false
        } else return super.tryInitialLoad()
    }

    open fun isSelectable(item: Item) : Boolean {
        return true
    }

    open fun isSuggestionsMode(): Boolean {
        return suggestionsMode
    }

    override fun getActionIcon(): ViewHolderData {
        return doneIcon
    }

    /**
     * A move happens only when the screen is reorderable and both rows are ReplaceableItem entries
     * whose items are both selected. The adapter rows and the selection entries are then swapped
     * together, so the two lists stay in step. For example, rows 3 and 5 holding selection entries
     * 0 and 2 swap both pairs. A false result changes nothing.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (!reorderable) return false

        val from = items[fromPosition] as? ReplaceableItem ?: return false
        val to = items[toPosition] as? ReplaceableItem ?: return false

        // indexOf returns -1 for an item that is absent. The contains check below keeps -1 from
        // reaching the swap.
        val fromPos2 = selectedItems.indexOf(from.item)
        val toPos2 = selectedItems.indexOf(to.item)

        if (selectedItems.contains(from.item) && selectedItems.contains(to.item)) {
            Collections.swap(items, fromPosition, toPosition)
            Collections.swap(selectedItems, fromPos2, toPos2)
            adapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }
        return false
    }

    /**
     * Sorts a copy with ItemOrderComparator and keeps at most the first 8 items, so 12 candidates
     * give 8 and 5 give 5.
     */
    protected open fun sortAndLimitItems(items: List<Item>) : List<Item> {
        val sorted = items.toMutableList()
        sorted.sortWith(ItemOrderComparator)
        return if (sorted.size > 8) sorted.subList(0, 8) else sorted
    }

    abstract fun updateItemList(items: List<Item>)

    /**
     * Adding an item that is already selected, or removing one that is absent, changes nothing and
     * skips notifyListChanged.
     */
    fun setItemSelected(item: Item, selected: Boolean) {
        if (selected) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item)
                notifyListChanged()
            }
        } else if (selectedItems.remove(item)) {
            notifyListChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        updateItemList(selectedItems)
    }

    open fun createExtraHeader() : ExtraHeader? {
        return null
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // The background block reads this fixed copy, even if selectedItems changes while the rows
        // are being built.
        val selectedSnapshot = selectedItems.toList()
        val result = withContext(Dispatchers.Default) {
            // The suggested apps are the home page's most-used apps (the most-used feed, 6).
            val items = if (isSuggestionsMode()) hostContext.dataRepository.recentSection.getItems()
            else hostContext.lifecycleHelper.allItems().filter { isSelectable(it) }
            // Initial items are appended after the top sorted ones, so an originally picked item
            // that was deselected comes back as a suggestion. distinct removes an item that
            // appears in both lists.
            val suggestions = (sortAndLimitItems(items) + initialItems)
                .filter { isSelectable(it) && !selectedSnapshot.contains(it) }
                .distinct()
            // capacity hint: the item rows plus the spacer and the optional extra header
            val si = ArrayList<BaseItem>(items.size
                    + suggestions.size
                    + 2)
            // The first row keeps the items below the toolbar.
            si.add(SpacerItem(hostContext, hostContext.itemListener.topOffset))
            createExtraHeader()?.let { si.add(it) }
            for (item in selectedSnapshot) {
                si.add(SelectableItem(hostContext,
                    this@SelectItemInfoScreen,
                    item,
                    true,
                    StableIds.idOf(item),
                    selectedHeader,
                    reorderable))
            }
            for (item in suggestions) {
                si.add(SelectableItem(hostContext,
                    this@SelectItemInfoScreen,
                    item,
                    false,
                    StableIds.idOf(item),
                    suggestionsHeader,
                    false))
            }
            // A candidate can show up both here and among the suggestions. Its checked state comes
            // from the snapshot.
            for (item in items) {
                si.add(SelectableItem(hostContext,
                    this@SelectItemInfoScreen,
                    item,
                    item in selectedSnapshot,
                    reorderable = false))
            }
            // The second value is the candidate count, not the total number of rows.
            Pair(si, items.size)
        }
        setScrollbarItems(result.first)
        setScrollbarIconSize(result.first.iconSize)
        itemCount = result.second
    }

    /**
     * Orders items by larger span first, then higher rank, then title ascending, then higher
     * position. For example, with equal span and rank, "A" comes before "B".
     */
    private object ItemOrderComparator: Comparator<Item> {
        override fun compare(lhs: Item, rhs: Item): Int {
            // Subtraction can overflow when the values are far apart, for example Int.MIN_VALUE
            // against 1.
            // The item's priority is its span (0 for apps); its rank is the usage rank.
            var result = rhs.getSpanY() - lhs.getSpanY()
            if (result != 0) return result

            result = rhs.rank - lhs.rank
            if (result != 0) return result

            result = lhs.title.compareTo(rhs.title)
            if (result != 0) return result

            // The icon order is the item's position.
            return rhs.position - lhs.position
        }
    }

    companion object
}
