/*
 * Wraps a drawable and, after applyStroke, draws an anti-aliased oval outline over it. applyStroke
 * reads the width and colour from resources and invalidates the drawable. draw paints the wrapped
 * drawable first, so the ring lies on top.
 */
package common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/**
 * A drawable shown over the wallpaper (a scrollbar section's icon): the wrapped drawable and, once
 * [applyStroke] has been called, a thin ring in the wallpaper's shadow colour around it, so a light
 * or dark icon stays visible on any wallpaper.
 */
class ThemedDrawable(drawable: Drawable) : DrawableWrapper(drawable) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var stroked = false

    fun applyStroke(context: Context) {
        strokePaint.strokeWidth = context.resources.getDimension(R.dimen.stroke_width_button)
        strokePaint.color = ContextCompat.getColor(context, R.color.shadow_on_wallpaper)
        stroked = true
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The flag keeps the paint from drawing before its width and colour are set.
        if (!stroked) return
        // The ring lies inside the bounds: half the stroke width in from each edge.
        val inset = strokePaint.strokeWidth / 2f
        // Bounds from 0 to 48 with a 4 px stroke give an oval from 2 to 46, so the outer edge of
        // the stroke just meets the bounds.
        canvas.drawOval(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, strokePaint)
    }
}
