/*
 * Holds one list page's rows and the hooks that the ScreenManager and the app list store call on
 * it. Rows are replaced whole through setHsiList, which asks for a refresh only while this screen
 * is the attached one. Asynchronous rebuilds go through refreshItems, which keeps at most one
 * build running. As a FeedListener it matches only the indices in columns and passes removals on
 * to onItemSet. Layout changes reach it only after activate has added its listener.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A page of the launcher list (the home page, search, the app list). It holds its rows in
 * [hsiList]; the [ScreenManager] shows one screen at a time. [columns] are the stored app lists
 * (favourites, widget...) whose changes the screen follows: as a [FeedListener] of the app list
 * store it hears about those feeds only.
 */
abstract class BaseScreen(
    protected val host: LauncherContext,
    val type: ScreenType,
    protected val columns: Array<Int>? = null,
    private val parent: BaseScreen? = null
) : FeedListener {
    /**
     * Starts empty. hsiList hands out this same list, so a caller that mutates it changes the
     * shown rows without a refresh.
     */
    private var rows: MutableList<BaseItem> = ArrayList()

    protected val manager: ScreenManager get() = host.screenManager

    fun host(): LauncherContext = host

    fun hsiList(): MutableList<BaseItem> = rows

    protected fun setHsiList(list: MutableList<BaseItem>) {
        rows = list
        // A screen that is not shown only stores the rows; no refresh is asked for it.
        if (isRegistered) manager.refresh()
    }

    /** The rows a build made; setting them shows them. */
    protected var children: List<BaseItem>
        get() = rows
        set(value) = setHsiList(value.toMutableList())

    private var refreshJob: Job? = null

    /** Builds the rows anew in [updateHsiListAndScrollbarAsync]; a build still running is cancelled. */
    fun refreshItems() {
        // The older build is cancelled first, so at most one build job runs at a time.
        refreshJob?.cancel()
        refreshJob = host.launch { updateHsiListAndScrollbarAsync() }
    }

    /** Builds the rows (and their scrollbar sections) of screens whose rows are made off the main thread. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    /** False while the screen is switched off in the settings. */
    open fun isEnabled(): Boolean = true

    /** A short text of what the screen shows (the search page: its query). */
    open fun getSummary(): CharSequence? = null

    /** True while this screen is the one the list shows. */
    val isRegistered: Boolean get() = manager.isAttachedTo(this)

    open fun registerListeners() {}

    /** The icon of the floating button on this screen; null hides the button. */
    open fun getViewHolder(): ViewHolderData? = null

    open fun isClickable() = true

    open val isHeader: Boolean get() = false

    /**
     * A screen without a parent is always visible; a child is visible only while its parent is the
     * attached screen.
     */
    open val isVisibleInParent: Boolean get() = parent == null || parent.isRegistered

    /** The floating button was tapped; true when the screen handled it. */
    open fun isSwitchable(): Boolean = false

    open fun attach() {}

    open fun onBind() {}

    open fun onUnbind() {}

    open fun unbind() {}

    open fun destroy() {}

    /** The scrollbar sections of the rows the last build made (screens that build them with their rows). */
    private var sections: List<dralalio.launcher.scrollbar.ScrollbarItem.Entry> = dralalio.launcher.scrollbar.newDecorationList()

    fun getDecorations(): List<dralalio.launcher.scrollbar.ScrollbarItem.Entry> = sections

    protected fun setDecorations(decorations: List<dralalio.launcher.scrollbar.ScrollbarItem.Entry>) {
        // Replaces the whole list; sections from an earlier build are not merged in.
        sections = decorations
    }

    /** The rows themselves, for a screen that swaps one in place. */
    protected val childItems: MutableList<BaseItem> get() = rows

    private val layoutListener = object : ItemListener.LayoutListener {
        override fun onLayoutChanged(layout: ItemListener) = this@BaseScreen.onLayoutChanged(layout)
    }

    /** From now on the screen hears of the list's layout changes (cell size...) in [onLayoutChanged]. */
    fun activate() {
        host.itemListener.addListener(layoutListener, false)
    }

    /** The list's layout changed (after [activate]). */
    open fun onLayoutChanged(settings: ItemListener) {}

    /** The search bar the screen shows over its rows; null shows none. */
    open fun getSearchBar(): ViewHolderData? = null

    /** Whether the screen can be searched. */
    open fun isSearchCapable(): Boolean = false

    /** The screen's search bar changed: the views that show the screen's state take it again. */
    fun refreshSearchBar() {
        manager.notifyChanged(this)
    }

    /** Whether the screen's rows are grouped under section headers. */
    open fun isSectionHeadersEnabled(): Boolean = true

    /** Back was pressed on this screen; true when the screen handled it. */
    open fun onBackPressed(): Boolean = false

    /** The window that shows the screen stopped. */
    open fun onStop() {}

    /**
     * A screen without columns matches nothing. For example, columns [0, 2] match 2 but not 1.
     */
    override fun matches(index: Int): Boolean = columns?.contains(index) == true

    /** A feed of [columns] was replaced: its previous and its new items. */
    override fun onItemsChanged(columnIndex: Int, added: List<Item>, removed: List<Item>, favoritesChanged: List<Item>, pinnedChanged: List<Item>) {}

    override fun onItemAdded(columnIndex: Int, item: Item) {}

    /** [item] left a feed of [columns]. */
    open fun onItemSet(columnIndex: Int, item: Item) {}

    /**
     * Removals are passed on to onItemSet, so subclasses override onItemSet to hear of items
     * leaving a feed.
     */
    override fun onItemRemoved(index: Int, item: Item) = onItemSet(index, item)

    open fun onSwapClockWithWidget(oldSettings: ItemListener) {}

    protected fun logError(e: Throwable) {
        // Errors are logged through Timber and not rethrown.
        timber.log.Timber.e(e)
    }
}
