// Stand-in for RoundedImageView (com.rishabhharit:roundedimageview), which no registry here serves:
// an image view whose picture is clipped to a rectangle with rounded corners, their radius given by
// the layout's app:cornerRadius.
package com.rishabhharit.roundedimageview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** The corners' radius in pixels. */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val clip = Path()
    private val bounds = RectF()

    init {
        val attr = context.resources.getIdentifier("cornerRadius", "attr", context.packageName)
        if (attrs != null && attr != 0) {
            val values = context.obtainStyledAttributes(attrs, intArrayOf(attr), defStyleAttr, 0)
            cornerRadius = values.getDimension(0, 0f)
            values.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        // All four corners are always rounded; the library can round only chosen corners through
        // app:roundedCorners.
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        val saved = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(saved)
    }
}
