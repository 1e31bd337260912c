/*
 * A RubberBandLayout that also owns a SectionScrollbar. It draws the bar after its children,
 * passes measure and size changes to it, and routes touches. A down on the track (the right edge,
 * or the left edge in right-to-left layouts) is offered to the scrollbar during interception. If
 * the scrollbar accepts it, this view takes the whole gesture and feeds later events to the
 * scrollbar until up or cancel. Disabling the scrollbar stops both its drawing and new track
 * touches.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout

/**
 * The home list's frame: the rubber-band overscroll of [RubberBandLayout] plus the section scrollbar, which
 * it draws over the list and which gets the touches that start on it.
 */
class ScrollbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RubberBandLayout(context, attrs, defStyleAttr) {

    /** Colour of the section letters, drawn straight on the wallpaper. */
    val textColorOnWallpaper: Int = Color.WHITE

    /** Shadow under the letters so they stay readable on light wallpapers. */
    val textShadowColorOnWallpaper: Int = 0x80000000.toInt()

    /** Size of a section icon in the track. */
    var iconSize: Int = resources.getDimensionPixelSize(R.dimen.primary_text_size)

    /** Given to the list so its edges pull this layout instead of drawing a glow. */
    val edgeEffectFactory: RecyclerView.EdgeEffectFactory = createEdgeEffectFactory()

    /**
     * Checked on draw and on each intercepted down; a gesture already routed to the scrollbar
     * continues even if it is disabled mid-gesture.
     */
    private var scrollbarEnabled = true

    /**
     * Changed only through setContentInsets.
     */
    var contentInsetTop = 0
        private set
    var contentInsetBottom = 0
        private set

    init {
        setWillNotDraw(false)
    }

    private var scrollbar: SectionScrollbar? = null

    /** True while a touch that started on the track goes to the scrollbar rather than to the list. */
    private var scrollbarTouch = false

    private val trackWidth = resources.getDimension(R.dimen.scrollbar_width)

    /** The section scrollbar this frame draws over the list and hands the track's touches to. */
    fun setScrollbar(scrollbar: SectionScrollbar) {
        this.scrollbar = scrollbar
        // If this view already has a size, the new scrollbar is sized at once, with 0 as the old
        // size; otherwise onSizeChanged sizes it later.
        if (width > 0) scrollbar.onSizeChanged(width, height, 0, 0)
        invalidate()
    }

    /**
     * Example: width 1080 and trackWidth 48 make x of 1032 or more the track; in right-to-left
     * layouts, x of 48 or less.
     */
    private fun isOnTrack(x: Float): Boolean =
        if (layoutDirection == LAYOUT_DIRECTION_RTL) x <= trackWidth else x >= width - trackWidth

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val bar = scrollbar
        // Only a down is offered, so a gesture that began on the list stays with the list.
        if (bar != null && scrollbarEnabled && ev.actionMasked == MotionEvent.ACTION_DOWN && isOnTrack(ev.x)) {
            // The scrollbar takes the touch only when it has sections to jump to.
            scrollbarTouch = bar.onTouchEvent(ev)
            // Returning true takes the gesture: the child list receives a cancel and the rest of
            // the gesture comes to onTouchEvent.
            if (scrollbarTouch) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bar = scrollbar
        if (bar != null && scrollbarTouch) {
            // The down that started it reached the scrollbar when it was intercepted.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) return true
            // The flag clears before the last event is forwarded, so the scrollbar still receives
            // the up or cancel and the next gesture starts fresh.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) scrollbarTouch = false
            bar.onTouchEvent(event)
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Passes the measured size super has just set, not the raw measure specs.
        scrollbar?.onMeasure(measuredWidth, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollbar?.onSizeChanged(w, h, oldw, oldh)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the bar lies over the list.
        if (scrollbarEnabled) scrollbar?.draw(canvas)
    }

    fun setScrollbarEnabled(enabled: Boolean) {
        if (scrollbarEnabled == enabled) return
        scrollbarEnabled = enabled
        invalidate()
    }

    /** Keeps the list's content clear of the toolbar at the top and of a scrim at the bottom. */
    fun setContentInsets(top: Int, bottom: Int) {
        if (contentInsetTop == top && contentInsetBottom == bottom) return
        contentInsetTop = top
        contentInsetBottom = bottom
        invalidate()
    }
}
