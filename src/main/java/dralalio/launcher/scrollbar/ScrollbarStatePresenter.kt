/*
 * Passes the home window's scrollbar commands on to the SectionScrollbar, its handle and the list
 * host. As a layout listener, it ends any active scrollbar drag when the layout changes.
 * isScrolling reads the scrollbar's touch state.
 */
package dralalio.launcher.scrollbar

import app.purchase.ItemListener

/**
 * The home window's side of the section scrollbar: the sections it shows (the scrollbar presenter's
 * pages) and the colours of its handle (the toolbar's).
 */
class ScrollbarStatePresenter(val scrollbar: SectionScrollbar, private val handle: ScrollbarHandle, private val list: app.purchase.ListHost) : ItemListener.LayoutListener {

    /** Lays the list out as a grid or as a list (the scrollbar presenter's snapToGrid). */
    fun setSnapToGrid(grid: Boolean) = list.setSnapToGrid(grid)

    /** The window's layout changed (insets, height): the sections move, so a drag in progress ends. */
    override fun onLayoutChanged(layout: ItemListener) {
        // Goes through the isScrolling setter, so an active drag is released.
        if (isScrolling) isScrolling = false
    }

    /**
     * Hands the entries straight to the scrollbar.
     */
    fun setPages(pages: List<ScrollbarItem.Entry>) = scrollbar.setSections(pages)

    fun setColors(toolbarColor: Int, textColor: Int) = handle.setColors(toolbarColor, textColor)

    /** Scrolls the list smoothly back to its first row (HomeCommand.SMOOTH_SCROLL_TO_TOP). */
    fun smoothScrollToTop() = scrollbar.relayoutList()

    /** Stops the list's running scroll (HomeCommand.SCROLL_RECYCLER_VIEW_CANCEL). */
    fun cancelRecyclerViewScroll() = scrollbar.requestListLayout()

    /** Whether the section scrollbar is being dragged; set false, the drag ends as if cancelled (HomeCommand.SCROLL_CANCEL). */
    var isScrolling: Boolean
        get() = scrollbar.isTouchActive
        set(value) {
            // Writing true does nothing; only false calls release.
            if (!value) scrollbar.release(true)
        }
}
