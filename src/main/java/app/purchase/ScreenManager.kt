/*
 * Keeps the one screen the launcher list shows and switches screens in a fixed order of unbinding,
 * attaching and notifying. Page changes become adapter notifications. The RecyclerView set by
 * attachList is used only for scrolling, overscroll and drag checks, so those calls do nothing
 * while no list is attached. Listeners hear only about the current screen, and the drag callback
 * and mode both follow the current screen's class and type.
 */
package app.purchase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherContext

/**
 * Shows one screen at a time (the home page, search...) in the launcher list through one
 * [adapter]. The list view registers itself with [attachList] so screens can scroll it.
 */
class ScreenManager(private val launcher: LauncherContext) {

    val adapter = HomeAdapter(this)

    /** The component whose list this manager fills. */
    val host: LauncherContext get() = launcher

    /**
     * Null until the first show; every reader treats null as no page.
     */
    private var current: BaseScreen? = null
    private var list: RecyclerView? = null
    private val listeners = ArrayList<(BaseScreen) -> Unit>()

    fun currentScreen(): BaseScreen? = current

    /**
     * Compared by identity, not by equals.
     */
    fun isAttachedTo(screen: BaseScreen): Boolean = current === screen

    /** The pages of [BasePreference]: one is attached while the list shows it. */
    fun isAttachedTo(page: BasePreference): Boolean = current === page

    /**
     * The same identity test as isAttachedTo.
     */
    fun isVisible(page: BasePreference): Boolean = current === page

    /** True while the list shows any page. */
    val isRootVisible: Boolean get() = current != null

    /** Shows [screen] in the list in place of the current one. */
    fun show(screen: BaseScreen) {
        // Showing the shown screen again does nothing: no unbind, no rebind and no listener call.
        if (current === screen) return
        // Order matters: pages registered with PageUnbinds are unbound first, then the old screen,
        // and only then is the new screen attached and bound.
        launcher.onUnbind().unbindAll()
        current?.let {
            it.unbind()
            it.onUnbind()
        }
        // Set before attach and notifyChanged, since notifyChanged calls listeners only for the
        // current screen.
        current = screen
        screen.attach()
        screen.onBind()
        refresh()
        notifyChanged(screen)
        // The section scrollbar shows on every page but the home page, where a setting may hide it.
        launcher.scrollbarPresenter.setScrollbarVisible()
    }

    /** Shows a settings row's page ([show]). */
    fun showDialog(screen: BaseScreen) = show(screen)

    /**
     * Null detaches the list; after that, scrollTo does nothing and the scroll check answers
     * false.
     */
    fun attachList(recyclerView: RecyclerView?) {
        list = recyclerView
    }

    fun addChangeListener(listener: (BaseScreen) -> Unit) {
        listeners.add(listener)
    }

    /** The screen's own state (its button, its title) changed. */
    fun notifyChanged(screen: BaseScreen) {
        if (screen !== current) return
        // Iterates over a copy, so a listener may add listeners while it is being called.
        for (listener in ArrayList(listeners)) listener(screen)
    }

    /** Rebinds every row of the current screen. */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    fun moveItem(from: Int, to: Int) {
        // The moved row is also marked changed, so it rebinds at its new position.
        adapter.notifyItemMoved(from, to)
        adapter.notifyItemChanged(to)
    }

    fun scrollTo(position: Int) {
        list?.smoothScrollToPosition(position)
    }

    /** The type of the screen shown (home, search...), null before the first. */
    val pageType: ScreenType? get() = current?.type

    /**
     * The list's mode: the [PickerMode] named like the shown page's type or, on a picker, like the
     * kind it picks (BLACKLIST_ADD, MEDIA...); NONE before the first page or when no mode has that name.
     */
    fun mode(): PickerMode {
        val screen = current ?: return PickerMode.NONE
        // A picker's mode name wins over the screen type's name, so a picker maps to the
        // PickerMode of the kind it picks even when its screen type is named otherwise.
        val name = (screen as? BaseItemInfoScreen)?.mode?.name ?: screen.type.name
        return PickerMode.values().firstOrNull { it.name == name } ?: PickerMode.NONE
    }

    /** The pages of [BasePreference] that the list shows: none, it shows [BaseScreen]s. */
    @Suppress("CAST_NEVER_SUCCEEDS")
    val activeGroup: BasePreference? get() = current as? BasePreference

    /** Whether the list can scroll now (the section scrollbar stops it while it is dragged). */
    val isScrollEnabled: Boolean get() = list?.layoutManager?.canScrollVertically() ?: false

    /** Lets the rubber-band overscroll of the list's frame go back to rest. */
    fun clearOverscroll() {
        (list?.parent as? dralalio.launcher.ui.RubberBandLayout)?.animateOverscroll(0f)
    }

    /**
     * The drag of the list's rows (ListHost's touch helper): on a picker a row dragged up or down
     * moves as [BaseItemInfoScreen.onItemMove] allows; other pages' rows do not move. A drag starts
     * through HomeCommand.START_DRAG (the row's holder), not by a long press.
     */
    val layoutHelper = object : ItemTouchHelper.Callback() {
        // Pickers allow up and down drags only, with no swipe; 0 disables dragging on every other
        // page.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (current is BaseItemInfoScreen) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) else 0

        // A move is accepted only when the picker's onItemMove agrees; on any other page it
        // answers false.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean =
            (current as? BaseItemInfoScreen)?.onItemMove(viewHolder.adapterPosition, target.adapterPosition) ?: false

        // Swipes never start, since no swipe flags are given.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Drags start only when requested explicitly, never from a long press.
        override fun isLongPressDragEnabled(): Boolean = false
    }

    /**
     * A page's children ([items]) are to be shown again: animated, as changes of their rows;
     * otherwise the list rebinds at once.
     */
    fun sync(items: List<Item>, animate: Boolean) {
        // The animated path marks positions 0 to items.size minus 1, so the children are taken as
        // the list's first rows; for example, 3 items mark rows 0, 1 and 2.
        if (animate) adapter.notifyItemRangeChanged(0, items.size) else refresh()
    }

    fun notifyRangeChanged(start: Int, count: Int) {
        adapter.notifyItemRangeChanged(start, count)
    }

    fun notifyItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    /** A page's children are passed to the list, as in [sync]. */
    fun updateChildren(items: List<Item>, animate: Boolean) = sync(items, animate)

    /** The list's mode as a number: [PickerMode]'s order (0 no page yet, 1 the home page). */
    val mode: Int get() = mode().ordinal

    /**
     * The page highlight: a page whose item the list scrolls to is highlighted, or no longer; while the
     * list shows the page its rows are drawn again.
     */
    fun setHighlighted(page: BasePreference, highlighted: Boolean) {
        // Redraws only while the page is attached; otherwise nothing happens.
        if (isAttachedTo(page)) refresh()
    }

    /** The setup wizard's page: how many favorites it picked ([setItemCount]), and whether the rows can be picked. */
    var selectedItemCount = 0
        /**
         * Written only through setItemCount.
         */
        private set
    var areItemsEnabled = true
        /**
         * Written only through setItemsEnabled.
         */
        private set

    /** The rows can be picked again (the setup wizard closed): they are drawn again. */
    fun setItemsEnabled(enabled: Boolean) {
        // Every row is rebound after the flag changes, so the rows read the new value.
        areItemsEnabled = enabled
        refresh()
    }

    /** The item picker the list shows (the setup wizard's favorites picker). */
    val itemsView: SelectItemInfoScreen get() = current as SelectItemInfoScreen

    fun setItemCount(count: Int) {
        // Only stores the count; no rows are redrawn.
        selectedItemCount = count
    }
}
