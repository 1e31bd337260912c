/*
 * A custom view that draws a filled circle with the current section's label centred in it.
 * setCurrentSection shows or hides the view and redraws it. onDraw also skips drawing while the
 * attached ScrollbarPresenter reports it is not selecting. setSize records the parent area, which
 * setY uses to clamp the bubble vertically.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/**
 * The bubble that follows the finger along the section scrollbar and shows the section under it. Hidden
 * while no section is touched.
 */
class ScrollbarHandle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.home_scrollbar_handle)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.home_toolbar_text)
        textAlign = Paint.Align.CENTER
        // Label text is one and a half times the primary text size.
        textSize = resources.getDimension(R.dimen.primary_text_size) * 1.5f
    }

    private var section: ScrollItem? = null
    private var parentWidth = 0
    private var parentHeight = 0

    private var scrollManager: ScrollbarPresenter? = null

    init {
        // Starts hidden; only a non-null section makes it visible.
        visibility = INVISIBLE
    }

    /** The presenter of the scrollbar's touches: the bubble draws only while it is selecting (the scrollbar is touched). */
    fun setScrollManager(manager: ScrollbarPresenter) {
        scrollManager = manager
    }

    /** The bubble takes [bubbleColor], its letter [textColor]. */
    fun setColors(bubbleColor: Int, textColor: Int) {
        bubblePaint.color = bubbleColor
        textPaint.color = textColor
        invalidate()
    }

    /** The size of the area the handle moves in, so it can be kept inside it. */
    fun setSize(width: Int, height: Int) {
        parentWidth = width
        parentHeight = height
    }

    fun setCurrentSection(item: ScrollItem?) {
        section = item
        visibility = if (item == null) INVISIBLE else VISIBLE
        invalidate()
    }

    override fun setY(y: Float) {
        val max = (parentHeight - height).toFloat()
        // Example: parentHeight 1000 and height 120 give max 880, so y 950 becomes 880 and y -30
        // becomes 0. Before setSize, or when the bubble is as tall as the parent or taller, y
        // passes unchanged.
        super.setY(if (parentHeight > 0 && max > 0) y.coerceIn(0f, max) else y)
    }

    override fun onDraw(canvas: Canvas) {
        val item = section ?: return
        // A missing presenter does not block drawing; only a presenter that reports false does.
        if (scrollManager?.isSelecting == false) return
        // The circle fits the shorter side, so a non-square view still draws a round bubble.
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, bubblePaint)
        val label = item.label.toString()
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs sit centred on the circle's centre.
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(label, width / 2f, baseline, textPaint)
    }
}
