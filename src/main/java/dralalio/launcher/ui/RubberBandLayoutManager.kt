/*
 * A vertical LinearLayoutManager that passes unconsumed scroll to a RubberBandLayout as overscroll
 * and lets it spring back. scrollVerticallyBy records how much of each scroll the list could not
 * take and routes later scroll into the overscroll. When scrolling goes idle, onScrollStateChanged
 * clears that record, notifies the listener and animates the layout back to 0.
 */
package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RubberBandLayoutManager(
        context: Context,
        private val layout: RubberBandLayout) : LinearLayoutManager(context, VERTICAL, false) {

    interface OverscrollListener {
        /**
         * backwards is true when the unconsumed scroll was negative, that is, past the start of
         * the list.
         */
        fun onOverscroll(backwards: Boolean)

        fun onOverscrollSettled()
    }

    var listener: OverscrollListener? = null

    /**
     * Unconsumed part of the last list scroll; it is nonzero after a scroll ran into an edge.
     */
    private var overscrollDelta: Int = 0

    override fun supportsPredictiveItemAnimations(): Boolean = false

    /** False while the list must not scroll by touch (the section scrollbar is dragged). */
    var isScrollEnabled = true

    override fun canScrollVertically(): Boolean = isScrollEnabled && super.canScrollVertically()

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE && overscrollDelta != 0) {
            overscrollDelta = 0
            listener?.onOverscrollSettled()
            layout.animateOverscroll(0f)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // While overscrolled in the direction of the last unconsumed scroll, the scroll
        // moves the overscroll instead of the list.
        return if (overscrollDelta != 0 &&
                layout.overscroll != 0f &&
                !(overscrollDelta < 0f && layout.overscroll < 0f) &&
                !(overscrollDelta > 0f && layout.overscroll >= 0f)) {
            // Example at the top edge: dy −20 scrolls 0, so overscrollDelta becomes −20 and
            // overscroll +20. A following dy +15 takes this branch and brings overscroll to +5
            // while the list stays put.
            layout.setOverscroll(dy)
            super.scrollVerticallyBy(0, recycler, state)
        } else {
            val scrolled = super.scrollVerticallyBy(dy, recycler, state)
            val absorbed = dy - scrolled
            overscrollDelta = absorbed
            if (overscrollDelta != 0) {
                listener?.onOverscroll(absorbed < 0)
                layout.setOverscroll(dy)
            }
            scrolled
        }
    }

}
