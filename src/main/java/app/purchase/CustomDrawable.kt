/*
 * Draws a circle inscribed in the drawable's bounds, recomputing its centre and radius whenever
 * the bounds change and then notifying subclasses through onBoundsUpdated. Alpha and colour filter
 * both apply to the single circle paint.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/**
 * A round icon: a filled circle in the background colour, with whatever a subclass draws on top,
 * centred on [centerX], [centerY].
 */
abstract class CustomDrawable(context: Context?, @ColorInt backgroundColor: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Stays 0 until bounds are first set, so nothing shows before then.
     */
    private var radius = 0f

    /**
     * Subclasses read the centre to place what they draw over the circle.
     */
    fun centerX() = centerX

    fun centerY() = centerY

    override fun onBoundsChange(bounds: Rect) {
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        // The radius follows the shorter side, so bounds of 100×60 give a radius of 30 and the
        // circle fits.
        radius = minOf(bounds.width(), bounds.height()) / 2f
        onBoundsUpdated(bounds)
    }

    /** Called with the new bounds after the centre and radius were updated. */
    open fun onBoundsUpdated(rect: Rect) {
    }

    override fun draw(canvas: Canvas) {
        // A subclass drawing on top needs this to run first, so the circle ends up underneath.
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
