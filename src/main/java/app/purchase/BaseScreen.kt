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
    private var rows: MutableList<BaseItem> = ArrayList()

    protected val manager: ScreenManager get() = host.screenManager

    fun host(): LauncherContext = host

    fun hsiList(): MutableList<BaseItem> = rows

    protected fun setHsiList(list: MutableList<BaseItem>) {
        rows = list
        if (isRegistered) manager.refresh()
    }

    /** The rows a build made; setting them shows them. */
    protected var children: List<BaseItem>
        get() = rows
        set(value) = setHsiList(value.toMutableList())

    private var refreshJob: Job? = null

    /** Builds the rows anew in [updateHsiListAndScrollbarAsync]; a build still running is cancelled. */
    fun refreshItems() {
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

    open val isVisibleInParent: Boolean get() = parent == null || parent.isRegistered

    /** The floating button was tapped; true when the screen handled it. */
    open fun isSwitchable(): Boolean = false

    open fun attach() {}

    open fun onBind() {}

    open fun onUnbind() {}

    open fun unbind() {}

    open fun destroy() {}

    override fun matches(index: Int): Boolean = columns?.contains(index) == true

    /** A feed of [columns] was replaced: its previous and its new items. */
    override fun onItemsChanged(columnIndex: Int, added: List<Item>, removed: List<Item>, favoritesChanged: List<Item>, pinnedChanged: List<Item>) {}

    override fun onItemAdded(columnIndex: Int, item: Item) {}

    /** [item] left a feed of [columns]. */
    open fun onItemSet(columnIndex: Int, item: Item) {}

    override fun onItemRemoved(index: Int, item: Item) = onItemSet(index, item)

    open fun onSwapClockWithWidget(oldSettings: ItemListener) {}

    protected fun logError(e: Throwable) {
        timber.log.Timber.e(e)
    }
}
