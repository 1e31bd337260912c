/*
 * Takes vertical nested scroll events from a child and turns the scroll the child does not use
 * into a damped translationY. totalDrag sums the raw scroll, and dragScale maps it to the offset
 * and reports progress. onStopNestedScroll either tells the listeners to dismiss or animates back
 * and resets. Listeners are copied before each notification, so they can add or remove themselves
 * while being called.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.log10

/**
 * A frame that follows vertical nested scrolls that its content does not use, with growing
 * resistance; let go past the drag distance, it tells its listeners to dismiss, otherwise it
 * springs back.
 */
open class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    interface DialogHandle {
        fun onDragDismissed()
        fun onDragProgress(progressX: Float, progressY: Float, offsetX: Float, offsetY: Float)
    }

    /**
     * 112 dp in pixels; it is both the dismiss threshold and the scale for progress.
     */
    private val dragDismissDistance = 112f * resources.displayMetrics.density
    private val dragElasticity = 0.5f
    private var totalDrag = 0f
    private val listeners = ArrayList<DialogHandle>()

    fun addListener(listener: DialogHandle) {
        listeners.add(listener)
    }

    fun removeListener(listener: DialogHandle) {
        listeners.remove(listener)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean =
        nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While dragged, a scroll back toward the rest position is taken by the frame first.
        if ((totalDrag > 0 && dy < 0) || (totalDrag < 0 && dy > 0)) {
            dragScale(dy)
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        dragScale(dyUnconsumed)
    }

    override fun onStopNestedScroll(child: View) {
        // On dismiss, totalDrag and translationY are not reset here.
        if (abs(totalDrag) >= dragDismissDistance) {
            listeners.toList().forEach { it.onDragDismissed() }
        } else {
            animate().translationY(0f).setDuration(200L).start()
            totalDrag = 0f
            dispatchDragProgress(0f)
        }
    }

    private fun dragScale(scroll: Int) {
        if (scroll == 0) return
        totalDrag += scroll
        // Resistance grows with the distance already dragged.
        val fraction = (abs(totalDrag) / dragDismissDistance).coerceAtMost(1f)
        // fraction is capped at 1, so the offset tops out at half the distance. With a distance of
        // 112 px, a drag of 56 gives a fraction of 0.5 and 112·0.5·0.5·(1+log10 5.5)/2 ≈ 24 px;
        // any drag of 112 or more gives 56 px.
        val dragTo = fraction * dragDismissDistance * dragElasticity * (1f + log10(1f + 9f * fraction)) / 2f
        // A negative total moves the frame down, and a positive one moves it up.
        translationY = if (totalDrag < 0) dragTo else -dragTo
        dispatchDragProgress(translationY)
    }

    private fun dispatchDragProgress(offsetY: Float) {
        val progress = (abs(totalDrag) / dragDismissDistance).coerceAtMost(1f)
        listeners.toList().forEach { it.onDragProgress(0f, progress, 0f, offsetY) }
    }
}
