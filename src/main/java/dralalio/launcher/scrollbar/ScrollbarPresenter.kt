/*
 * Drives the launcher list's scrollbar: it decides whether the bar shows, publishes its entries
 * through LiveData and turns entry taps and selection changes into commands sent through the host
 * platform's result holder. bindItems chooses what is published. A header group publishes the
 * stored items once, while any other group becomes the item group whose decorations are published
 * and whose children receive scroll items. A scroll target saved by scrollToPending is held back
 * while selecting and is replayed when selecting ends, or dropped by clearPendingScroll.
 */
package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData
import app.purchase.BasePreference
import app.purchase.FabStateHolder
import app.purchase.HomeCommand
import app.purchase.HomeCommandDispatcher
import app.purchase.Item
import app.purchase.ScreenManager as ItemManager // the launcher list's screen manager
import app.purchase.ScreenType as PageType
import dralalio.launcher.R
import dralalio.launcher.core.HomeScreen

class ScrollbarPresenter(
    private val host: HomeScreen,
    private val view: ItemManager,
    private val callback: FabStateHolder) : HomeCommandDispatcher.HomeListener {

    /**
     * True only after bindItems sees a header group; until then new items are not published and
     * handleEntry does not clear overscroll.
     */
    private var loaded: Boolean = false
    /**
     * While true, scrollToPending stores its target without sending the scroll command.
     */
    private var selecting: Boolean = false

    /**
     * The setter re-evaluates visibility so a changed preference applies at once to the current
     * page.
     */
    var hideScrollbarInHome = host.prefs.getBoolean(
        "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)
        set(value) {
            field = value
            setScrollbarVisible()
        }
    var items = emptyList<ScrollbarItem.Entry>()
        set(value) {
            field = value
            // Guarded so items set while a non-header group is bound do not replace that group's
            // decorations.
            if (loaded) itemsLiveData.value = value
        }

    private var pendingScrollEntry: BasePreference? = null
    private var pendingScrollItem: Item? = null
    private var itemGroup: BasePreference? = null

    val itemsLiveData = MutableLiveData<List<ScrollbarItem.Entry>>()
    val scrollbarVisibleData = MutableLiveData<Boolean>()

    /** The scrollbar's entries as [bindItems] publishes them. */
    fun pages(): MutableLiveData<List<ScrollbarItem.Entry>> = itemsLiveData
    private val settingsItem: ScrollItem = AppItem(
        host.context.getDrawable(R.drawable.ic_circle_small_24dp)!!,
        host.context.getString(R.string.app_name_untranslated),
        ScrollSection.SETTINGS,
        host.context.getDrawable(R.drawable.ic_settings_24dp))
    /**
     * Read once at construction; clearPendingScroll looks items up in this adapter.
     */
    private var adapter = view.adapter
    val isSelecting get() = selecting

    /** The list snaps to a grid while the custom icon picker shows its icons. */
    private val snapToGrid = MutableLiveData(false)

    fun snapToGrid(): MutableLiveData<Boolean> = snapToGrid

    init {
        host.platform.resultHolder.addListener(this)
        // Each screen change posts whether the new screen is the custom icon picker, so snapToGrid
        // follows the shown screen.
        view.addChangeListener { screen -> snapToGrid.postValue(screen is dralalio.launcher.icon.SelectCustomIconScreen) }
    }

    private fun cancelScroll() {
        host.platform.resultHolder.sendCommand(HomeCommand.SCROLL_CANCEL)
    }

    override fun onScrolled(dy: Long) {
    }

    override fun onTouchBlockedChanged() {
        cancelScroll()
    }

    /**
     * The target is stored even while selecting, so applyPendingScroll can send it later.
     */
    fun scrollToPending(item: Item, scrollEntry: BasePreference) {
        pendingScrollItem = item
        pendingScrollEntry = scrollEntry
        if (!selecting) {
            host.platform.resultHolder.sendCommand(HomeCommand.SCROLL_TO_ITEM_INFO)
        }
    }

    /**
     * The bar is hidden only when the preference is set and forceVisible is true, which it is by
     * default on the home page; for example, with the preference set on a non-home page, it stays
     * visible.
     */
    fun setScrollbarVisible(forceVisible: Boolean = view.pageType == PageType.HOME) {
        val newVisibility = if (hideScrollbarInHome && forceVisible) {
            false
        } else {
            true
        }
        // The null check makes the first call always publish; after that, observers hear only real
        // changes.
        if (scrollbarVisibleData.value == null || scrollbarVisibleData.value != newVisibility) {
            scrollbarVisibleData.value = newVisibility
        }
    }

    /** Shows or hides the scrollbar, whatever the page (a page's own choice while it shows). */
    fun setVisible(visible: Boolean) {
        if (scrollbarVisibleData.value != visible) scrollbarVisibleData.value = visible
    }

    fun handleEntry(section: SectionScrollbar, entry: ScrollbarItem.Entry) {
        if (entry.isScrollTop) {
            // A scroll-top entry sends SCROLL_TO_TOP only while the view's scrolling is disabled;
            // otherwise it does nothing.
            if (!view.isScrollEnabled) {
                scrollToTop()
            }
        } else {
            if (loaded) {
                view.clearOverscroll()
            }
            // The section scrolls first, then the item reaches the group's children, then the view
            // refreshes.
            section.scrollToSectionEntry(entry)
            dispatchToItems(entry.scrollItem)
            view.refresh()
        }
    }

    fun setSelecting(section: SectionScrollbar,
                     selecting: Boolean,
                     maximumSuggestions: Int) {
        this.selecting = selecting

        if (!selecting) {
            // Ranges are notified only when the bound group is still the view's active group.
            val sameGroup = view.activeGroup == itemGroup
            itemGroup?.children?.let { suggestions ->
                applyPendingScroll()
                // Notify each run of selectable children between non-selectable ones
                var removeIndex = 0
                // The loop runs one index past the end so the last run is flushed. For example,
                // with flags [T,T,F,T], i=2 notifies (0,2), and i=4 notifies (3,1).
                for (i in 0..suggestions.size) {
                    if (i < suggestions.size && suggestions[i].isSelectable) continue
                    val toRemove = i - removeIndex
                    if (sameGroup && toRemove > 0) {
                        view.notifyRangeChanged(removeIndex, toRemove)
                    }
                    removeIndex = i + 1
                }
                callback.setEnabled(selecting)
            }
        } else {
            // When selecting starts, a layout is requested before the callback is enabled.
            section.requestListLayout()
            callback.setEnabled(selecting)
        }
    }

    fun getSettingsItem(): ScrollItem = settingsItem

    /** The size the section scrollbar draws its section icons at, as the shown picker's rows give it. */
    val iconSize = MutableLiveData<Int>()

    /** Edit mode's side of the section scrollbar: selecting while it is touched; a double tap on it scrolls the list to the top. */
    val editMode = EditMode()

    inner class EditMode {
        fun isSelecting() = selecting

        fun onScrollbarTapped() = scrollToTop()
    }

    fun bindItems(group: BasePreference) {
        if (group.isHeader) {
            // Only the first header bind publishes; later ones are ignored until a non-header
            // group resets loaded.
            if (!loaded) {
                itemsLiveData.value = items
                loaded = true
            }
        } else {
            itemGroup = group
            // Resetting loaded keeps later changes to items from overwriting this group's
            // decorations.
            loaded = false
            itemsLiveData.value = group.decorations
        }
    }

    fun cancelRecyclerScroll() {
        host.platform.resultHolder
            .sendCommand(HomeCommand.SCROLL_RECYCLER_VIEW_CANCEL)
    }

    fun scrollToTop() {
        host.platform.resultHolder
            .sendCommand(HomeCommand.SCROLL_TO_TOP)
    }

    fun applyPendingScroll() {
        // The target goes back through scrollToPending, which sends the command only if selecting
        // is false, as it is when setSelecting calls this.
        pendingScrollItem?.let { item ->
            pendingScrollEntry?.let { position ->
                scrollToPending(item, position)
            }
        }
    }

    fun dispatchToItems(item: ScrollItem) {
        itemGroup?.children?.let {
            for (child in it) {
                child.receive(item)
            }
        }
    }

    fun clearPendingScroll(section: SectionScrollbar) {
        // The entry is cleared only when both parts are set, but the item is cleared whenever it
        // is set. An index of -1 from indexOf skips the section scroll.
        pendingScrollItem?.let {
            pendingScrollEntry?.let { pendingScrollEntry ->
                view.setHighlighted(pendingScrollEntry, false)
                val adapterIndex = adapter.indexOf(it)
                if (adapterIndex >= 0) {
                    section.scrollToSection(adapterIndex)
                }
                this.pendingScrollEntry = null
            }
            pendingScrollItem = null
        }
    }
}
