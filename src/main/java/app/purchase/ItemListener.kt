/*
 * Computes launcher layout metrics in pixels from the container height, the current window insets,
 * theme and dimension resources, and a stored padding fraction. updateWindowInsets records insets
 * and reports whether they changed. updateContainerHeight then recomputes toolbar height, cell
 * size, bottom padding and favorites top padding, and notifies every registered LayoutListener.
 * Most getters combine these cached fields with the live insets, so they use the last container
 * height but the newest insets. saveFavoritesTopPadding stores the padding as a fraction of the
 * default, and the next height update reapplies it.
 */
package app.purchase

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.util.FeatureFlags
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ItemListener(
    private val context: Context,
    private val preferences: SharedPreferences,
) {

    interface LayoutListener {
        fun onLayoutChanged(layout: ItemListener)
    }

    private val listeners = ArrayList<LayoutListener>()

    val density = getDensity(context)

    init {
        getScaledDensity(context)
    }

    val toolbarBoxMarginVertical = context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)

    private var windowInsets: WindowInsets? = null

    var toolbarHeight = 0
        private set

    val topOffset: Int get() = toolbarHeight + systemTopInset

    var cellSize = 0
        private set

    var containerHeight = 0
        private set

    private var bottomPadding = 0
    /**
     * Scales cellSize by 1.1 and truncates, so a cellSize of 200 gives 220.
     */
    val cellSpacing: Int get() = (cellSize * 1.1f).toInt()

    var favoritesPadding = 0

    val usableHeight: Int get() = containerHeight - systemBottomInset

    fun getWidgetPaddingTotal(): Int = context.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2
    /**
     * Multiplies the per-section size by sections, then clamps the result between half and all of
     * the height left under the toolbar. With 1000 px left and 50 px per section, 4 sections give
     * 200, which is raised to 500. A negative remaining height becomes 0, and the result is then
     * 0.
     */
    fun computeScrollbarOffset(sections: Int) = max(availableHeight - toolbarHeight, 0).let {
        (sections * context.resources.getDimension(R.dimen.scrollbar_section_size)).toInt().coerceIn((it / 2.0f).toInt(), it)
    }
    /**
     * With containerHeight 1000, bottomPadding 100, columnWidth 300 and cellSpacing 220, padding
     * is 600 and centeredX is 410. For the range 0..800 that fits, so 410 is returned; if it
     * overflows endX, the column shifts left but never before startX.
     */
    fun computeColumnX(startX: Int, endX: Int, columnWidth: Int): Int {
        val padding = containerHeight - bottomPadding - columnWidth
        val centeredX = (padding + cellSpacing) / 2
        val x = max(centeredX, startX)
        return if (x + columnWidth > endX) max(startX, endX - columnWidth) else x
    }

    // Centers a view of the given height on centerY, kept between the toolbar and the bottom inset.
    fun computeCenteredTop(centerY: Int, height: Int): Int {
        val minTop = systemTopInset + toolbarHeight
        val maxBottom = containerHeight - systemBottomInset
        val preferredMinTop = max(systemTopInset + cellSize, minTop)
        var top = centerY - (height / 2.0f).toInt()
        // With systemTop 50, toolbar 100 and cellSize 200, preferredMinTop is 250. For centerY 300
        // and height 200, top 200 is pulled down to 250, but never below centerY.
        if (top < preferredMinTop) {
            top = max(min(preferredMinTop, centerY), minTop)
        }
        // Bottom overflow overrides the preferred top but not minTop, so a view taller than the
        // space still starts at minTop.
        return if (top + height > maxBottom) max(maxBottom - height, minTop) else top
    }

    /**
     * The order matters: toolbarHeight is the floor in computeVerticalOffset, and cellSize feeds
     * computeDefaultTopPadding. Insets should already be set, because availableHeight reads them.
     */
    fun updateContainerHeight(containerHeight: Int) {
        this.containerHeight = containerHeight
        toolbarHeight = actionBarHeight
        cellSize = computeVerticalOffset()
        bottomPadding = computeBottomPadding()
        // A stored fraction of 1.0 (the default) gives the default padding; the result is then
        // clamped.
        favoritesTopPadding = computeFavoritesTopPadding(
            (computeDefaultTopPadding() * preferences.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1.0f)).roundToInt()
        )
        // Iterates over a copy, so listeners can add or remove listeners during the callback.
        for (listener in ArrayList(listeners)) {
            listener.onLayoutChanged(this)
        }
    }

    /**
     * Only stores the insets; it neither recomputes nor notifies. The first call always returns
     * true. With the flag off, only the top and bottom system insets are compared.
     */
    fun updateWindowInsets(insets: WindowInsets): Boolean {
        if (FeatureFlags.compareWholeInsets) {
            if (insets == windowInsets) {
                return false
            }
        } else {
            val current = windowInsets
            if (current != null
                && insets.systemWindowInsetTop == current.systemWindowInsetTop
                && insets.systemWindowInsetBottom == current.systemWindowInsetBottom
            ) {
                return false
            }
        }
        windowInsets = insets
        return true
    }

    fun getWidgetMinSize(info: AppWidgetProviderInfo): Point {
        val width = (info.minWidth * density).toInt()
        val height = (density * info.minHeight).toInt()
        return Point(width, height)
    }

    fun saveFavoritesTopPadding() {
        val percentage = favoritesTopPadding.toFloat() / computeDefaultTopPadding()
        val editor = preferences.edit()
        editor.putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", percentage)
        editor.apply()
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice per update;
     * removeListener drops only one occurrence.
     */
    fun addListener(listener: LayoutListener, notifyNow: Boolean) {
        listeners.add(listener)
        if (notifyNow) {
            listener.onLayoutChanged(this)
        }
    }

    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    private val actionBarHeight: Int
        get() {
            // Resolved from the theme on every access; the TypedArray is recycled once the value
            // is read.
            val attrs = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            val height = attrs.getDimension(0, 0f).toInt()
            attrs.recycle()
            return height
        }

    private fun computeBottomPadding(): Int = context.resources.getDimensionPixelSize(R.dimen.bottom_padding)

    val systemTopInset: Int get() = windowInsets?.systemWindowInsetTop ?: 0

    val systemGestureTopInset: Int
        get() = if (FeatureFlags.gestureInsetsEnabled) windowInsets?.systemGestureInsets?.top ?: 0 else 0

    val systemBottomInset: Int get() = windowInsets?.systemWindowInsetBottom ?: 0

    val systemGestureBottomInset: Int
        get() = if (FeatureFlags.gestureInsetsEnabled) windowInsets?.systemGestureInsets?.bottom ?: 0 else 0

    /**
     * The gesture inset only counts when FeatureFlags.gestureInsetsEnabled is on.
     */
    val maxBottomInset: Int get() = Math.max(systemBottomInset, systemGestureBottomInset)

    private val contentHeight: Int get() = availableHeight - toolbarHeight

    val availableHeight: Int get() = containerHeight - systemTopInset - systemBottomInset

    var favoritesTopPadding = 0

    val toolbarBoxHeight: Int
        get() = actionBarHeight + context.resources.getDimension(R.dimen.toolbar_padding_size).toInt()

    fun computeCellSize(): Int {
        // At density 2 this clamps to 160..1000 px.
        return contentHeight.coerceIn((80 * density).toInt(), (500 * density).toInt())
    }


    private fun computeVerticalOffset(): Int {
        // With availableHeight 2000 and density 2, this gives (1000 + 400) / 2 = 700;
        // toolbarHeight is the floor.
        val extra = ((availableHeight - (density * 500)) + availableHeight * 0.2f) / 2.0f
        return max(extra.roundToInt(), toolbarHeight)
    }


    fun computeFavoritesTopPadding(paddingPx: Int): Int {
        val maxPadding = min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max), containerHeight - maxBottomInset - systemTopInset)
        // The lower bound is capped at maxPadding, so coerceIn never receives a minimum above its
        // maximum, which would throw.
        return paddingPx.coerceIn(
            min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min), maxPadding),
            maxPadding
        )
    }

    fun computeDefaultTopPadding(): Int {
        return cellSize.coerceIn(
            context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min),
            context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max)
        )
    }

    fun clampWidgetHeight(heightPx: Int): Int {
        val virtualGridRowHeight = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)

        return if (heightPx > virtualGridRowHeight)
            // With a 100 px row, 150 becomes 200, while 80 is raised only to the minimum initial
            // height.
            max(heightPx, 2 * virtualGridRowHeight) // at least two rows once taller than one row
        else
            max(heightPx, context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height))
    }


    companion object {
        fun getScaledDensity(context: Context) = context.resources.displayMetrics.scaledDensity
        fun getDensity(context: Context) = context.resources.displayMetrics.density
    }

}
