/*
 * Draws a single filled circle, sized from its bounds, for the dots icon pack; alpha and the
 * colour filter act on its paint.
 */
package dralalio.launcher.icon

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import dralalio.launcher.R

/**
 * The dots pack's icon: a round dot filled with [color] (an app's own icon colour), centred in the
 * icon square.
 */
class TintedIconDrawable(context: Context, color: Int) : Drawable() {
    private val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The dot spans 60% of the shorter side: bounds of 100 by 80 give a radius of 24.
        val radius = minOf(b.width(), b.height()) * DOT_SCALE / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, paint)
    }

    /**
     * The intrinsic size is the app icon dimension, so the drawable has a size before any bounds
     * are set.
     */
    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent, since the square outside the dot is not painted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        const val DOT_SCALE = 0.6f
    }
}
