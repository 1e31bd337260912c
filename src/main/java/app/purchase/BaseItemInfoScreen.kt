/*
 * Gives picker screens a shared frame over BaseScreen. Attaching rebuilds the rows through
 * refreshItems, and setScrollbarItems stores a build's rows and then tells the screen manager. The
 * floating button's icon and its tap are routed to getActionIcon and onResume. The context,
 * adapter and icon size are read from the host on every access, not kept.
 */
package app.purchase

import android.content.Context
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.launch

/**
 * A page of the launcher list where the user picks items (favorites, actions, hidden apps...):
 * [mode] says which. Its rows are built by [updateHsiListAndScrollbarAsync], again whenever the
 * selection changes. A confirmable picker puts [getActionIcon] on the floating button, whose tap
 * reaches [onResume]; [tryInitialLoad] leaves the picker.
 */
abstract class BaseItemInfoScreen(
    launcherContext: LauncherContext,
    val mode: HostScreen,
    columns: Array<Int>
) : BaseScreen(launcherContext, ScreenType.SELECT_ITEMS, columns) {

    protected val context: Context get() = host.context

    val hostContext: LauncherContext get() = host

    /** The rows the list shows now. */
    protected val items: MutableList<BaseItem> get() = hsiList()

    protected val adapter: HomeAdapter get() = manager.adapter

    /** The stored favorites the picker starts from, when it has them. */
    open val favoriteItems: FavoriteItems? get() = null

    /** Whether the floating button confirms the selection. */
    open val isConfirmable: Boolean get() = false

    /** The toolbar's title: what is selected. */
    abstract fun getSelectionSummary(): CharSequence

    abstract fun getActionIcon(): ViewHolderData

    /** Leaves the picker for the home page; true when it was left. */
    open fun tryInitialLoad(): Boolean {
        // Showing the home screen takes this screen's place in the manager; the base version
        // always reports success.
        manager.show(host.homeScreen)
        return true
    }

    /**
     * Before the picker's selection is saved: the merged item list is made again on its next read, so
     * the pages built from the saved selection show the items as they are now.
     */
    fun prepare() = host.lifecycleHelper.invalidateCache()

    /** The hidden-apps picker's name for [prepare]. */
    fun refreshCache() = prepare()

    /** The floating button was tapped. */
    open fun onResume() {}

    /** A row was dragged from one position to another; true when the rows moved. */
    open fun onItemMove(fromPosition: Int, toPosition: Int): Boolean = false

    /** The selection changed: the rows are built again. */
    fun notifyListChanged() {
        refreshItems()
    }

    protected fun setScrollbarItems(rows: List<BaseItem>) {
        // The rows are copied, so later changes to the caller's list do not reach the screen.
        setHsiList(rows.toMutableList())
        // Told once the build is done, so the title counts the candidates that the build sets last.
        host.launch { manager.notifyChanged(this@BaseItemInfoScreen) }
    }

    /** The section scrollbar draws the picker's section icons at [size]. */
    protected fun setScrollbarIconSize(size: Int) {
        host.scrollbarPresenter.iconSize.value = size
    }

    /** The size of the rows' icons: the launcher's app icon size. */
    protected val List<BaseItem>.iconSize: Int get() = host.iconManager.currentIconSizePx()

    override fun getSummary(): CharSequence? = getSelectionSummary()

    /**
     * A picker that is not confirmable gets no floating button.
     */
    override fun getViewHolder(): ViewHolderData? = if (isConfirmable) getActionIcon() else null

    override fun isSwitchable(): Boolean {
        // The tap always counts as handled, whatever onResume does.
        onResume()
        return true
    }

    override fun attach() {
        // Each attach rebuilds the rows, so a picker shown again reflects the current selection.
        notifyListChanged()
    }
}
