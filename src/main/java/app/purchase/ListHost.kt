package app.purchase

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.scrollbar.SectionScrollbar
import dralalio.launcher.ui.RubberBandLayoutManager
import dralalio.launcher.util.StatusBarPeekTouchListener

class ListHost @SuppressLint("ClickableViewAccessibility") constructor(
        private val host: LauncherContext,
        private val recyclerView: RecyclerView,
        private val scrollbarView: ScrollbarView,
        handle: ScrollbarHandle,
        private val headerView: View
) {

    private var topPadding = 0
    private var bottomPadding = 0
    private val itemAnimator: SlideUpItemAnimator
    private val snapHelper: ItemTouchHelper
    private val touchListener: StatusBarPeekTouchListener
    val scrollbar: SectionScrollbar

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The scrollbar's sections follow the rows the list shows: each starts at its first row. */
    private val sectionsObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = updateSections()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = updateSections()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateSections()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateSections()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = updateSections()
    }

    /** The scrollbar's letters show while the presenter says so (always, but on a home page set to hide them). */
    private val scrollbarShown = Observer<Boolean> { scrollbar.setShown(it == true && !welcomeVisible) }

    private var welcomeVisible = false

    /** The scrollbar draws its section icons at the size the page's rows give ([ScrollbarPresenter.iconSize]). */
    private val iconSize = Observer<Int> { scrollbarView.iconSize = it; scrollbarView.invalidate() }

    private var gridMode = false

    private val presenter by lazy { dralalio.launcher.scrollbar.ScrollbarStatePresenter(scrollbar, handle, this) }

    init {
        itemAnimator = SlideUpItemAnimator(host.context)
        touchListener = StatusBarPeekTouchListener(host.context, host.platform, scrollbarView)

        handle.setScrollManager(host.scrollManager)
        scrollbar = SectionScrollbar(host, scrollbarView, handle, recyclerView, this)

        recyclerView.adapter = host.screenManager.adapter
        host.screenManager.adapter.registerAdapterDataObserver(sectionsObserver)
        host.itemListener.addListener(scrollbar, false)
        host.scrollbarPresenter.scrollbarVisibleData.observeForever(scrollbarShown)
        host.scrollbarPresenter.iconSize.observeForever(iconSize)
        updateSections()
        // The drag of a picker's rows is the screen manager's (ScreenManager.layoutHelper).
        snapHelper = ItemTouchHelper(host.screenManager.layoutHelper)
        snapHelper.attachToRecyclerView(recyclerView)

        val viewPool = recyclerView.recycledViewPool

        // maximum recycled views per view type
        viewPool.setMaxRecycledViews(0, 40)
        viewPool.setMaxRecycledViews(10, 40)
        viewPool.setMaxRecycledViews(2, 1)
        viewPool.setMaxRecycledViews(18, 1)
        viewPool.setMaxRecycledViews(6, 1)
        viewPool.setMaxRecycledViews(14, 1)

        recyclerView.setHasFixedSize(true)
        recyclerView.setOnTouchListener(touchListener)
        setAnimationsEnabled(true)

        recyclerView.edgeEffectFactory = scrollbarView.edgeEffectFactory
        scrollbarView.setScrollbar(scrollbar)

        // This installs the first layout manager and padding. It must run after touchListener is
        // assigned, since the list layout manager uses it.
        setGridMode(false)
    }

    private fun updatePadding() {
        val paddingHorizontal: Int
        val paddingTop: Int

        val resources = host.context.resources

        if (gridMode) {
            paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.toolbar_box_margin_horizontal)
            // Grid padding follows the header's current bottom edge, so it is only correct after
            // the header is laid out.
            paddingTop = headerView.bottom + resources.getDimensionPixelOffset(R.dimen.mediumMargin)
        } else {
            paddingHorizontal = 0
            paddingTop = topPadding
        }

        recyclerView.setPadding(
            paddingHorizontal, paddingTop,
            paddingHorizontal, bottomPadding
        )
    }

    /** The home window's side of the scrollbar: its sections and colours. */
    fun presenter() = presenter

    /** The section scrollbar hides while the first-start welcome shows over the list. */
    fun setWelcomeVisible(visible: Boolean) {
        welcomeVisible = visible
        scrollbar.setShown(!visible && host.scrollbarPresenter.scrollbarVisibleData.value == true)
    }

    /**
     * This releases the adapter and detaches the touch helper from the view.
     */
    fun detach() {
        recyclerView.adapter = null
        host.screenManager.adapter.unregisterAdapterDataObserver(sectionsObserver)
        host.itemListener.removeListener(scrollbar)
        host.scrollbarPresenter.scrollbarVisibleData.removeObserver(scrollbarShown)
        host.scrollbarPresenter.iconSize.removeObserver(iconSize)
        snapHelper.attachToRecyclerView(null)
    }

    /**
     * The values are stored so that leaving grid mode restores the top padding. The bottom padding
     * applies in both modes.
     */
    fun setPadding(top: Int, bottom: Int) {
        topPadding = top
        bottomPadding = bottom

        updatePadding()
    }

    /**
     * The window's top insets: the list's first row starts below the toolbar, which sits [statusBarInset]
     * down with its margin and box height, and never under the top scrim ([scrimHeight]).
     */
    fun setInsets(statusBarInset: Int, scrimHeight: Int) {
        val resources = host.context.resources
        val toolbarBottom = statusBarInset + resources.getDimensionPixelSize(R.dimen.home_toolbar_margin_vertical) + host.itemListener.toolbarBoxHeight
        setPadding(maxOf(toolbarBottom, scrimHeight), bottomPadding)
    }

    fun addScrollListener(listener: RecyclerView.ViewHolder) {
        // Failures are reported instead of thrown, so a bad holder cannot crash the caller.
        try {
            snapHelper.startDrag(listener)
        } catch (e: Exception) {
            LauncherUtils.logExceptionWithContext(e, host.context)
        }
    }

    // The rows may change off the main thread (the app list's feeds); the scrollbar animates, so it
    // takes its sections on the main thread.
    private fun updateSections() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { updateSections() }
            return
        }
        scrollbar.setSections(ScrollbarItem.entriesOf(host.screenManager.adapter.rows()))
    }

    /** Stops the list scrolling by touch while the section scrollbar is dragged. */
    fun setScrollEnabled(enabled: Boolean) {
        (recyclerView.layoutManager as? RubberBandLayoutManager)?.isScrollEnabled = enabled
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        // The same animator instance is reattached whenever animations are re-enabled.
        recyclerView.itemAnimator = if (enabled) itemAnimator else null
    }

    fun resetItemAnimations() {
        itemAnimator.reset()
    }

    fun setGridMode(grid: Boolean) {
        gridMode = grid
        recyclerView.layoutManager = if (grid) {
            val resources = host.context.resources
            // Columns are the width divided by the column width, truncated. For example, 1080 /
            // 300 gives 3. A list narrower than one column still gets one column, because
            // GridLayoutManager rejects fewer than one.
            val columns = (recyclerView.width / resources.getDimension(R.dimen.icon_pack_grid_column_width)).toInt().coerceAtLeast(1)
            GridLayoutManager(host.context, columns)
        } else {
            RubberBandLayoutManager(host.context, scrollbarView).apply {
                this.listener = touchListener
            }
        }
        // The scrollbar is shown only in list mode.
        scrollbarView.setScrollbarEnabled(!grid)
        updatePadding()
    }

    /** The list snaps to a grid while the presenter says so; the columns need its width, so a list not laid out yet stays a list. */
    fun setSnapToGrid(grid: Boolean) {
        if (grid != gridMode && (!grid || recyclerView.width > 0)) setGridMode(grid)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setInterceptDisallowed(disallow: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow)
    }

    companion object
}
