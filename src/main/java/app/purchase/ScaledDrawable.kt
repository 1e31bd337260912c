/*
 * Draws another drawable on top of this one, sized by scale about the centre. Construction copies
 * tint, visibility, state and level onto the wrapped drawable. After that, the wrapped drawable's
 * bounds follow this drawable's bounds, and its intrinsic and minimum sizes are reported as this
 * drawable's own.
 */
package app.purchase

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

class ScaledDrawable(private val drawable: Drawable, tint: Int, iconSize: Int, private val scale: Float) :
    CustomDrawable(null, iconSize) {

    init {
        drawable.apply {
            setTint(tint)
            setVisible(this@ScaledDrawable.isVisible, true)
            setState(this@ScaledDrawable.state)
            level = this@ScaledDrawable.level
        }
        invalidateSelf()
    }

    /**
     * Builds a square whose side is width times scale, centred on the new bounds. For example,
     * bounds 0,0,100,100 with scale 0.5 give 25,25,75,75. Height is not used.
     */
    private fun updateBounds(newBounds: Rect) {
        val dx = newBounds.exactCenterX()
        val dy = newBounds.exactCenterY()
        val diff = newBounds.width() * (scale / 2)
        drawable.setBounds(
            (dx - diff).toInt(), (dy - diff).toInt(),
            (dx + diff).toInt(), (dy + diff).toInt()
        )
    }

    override fun draw(canvas: Canvas) {
        // The parent draws first, so the wrapped drawable paints over it.
        super.draw(canvas)
        drawable.draw(canvas)
    }

    override fun getMinimumWidth(): Int {
        return drawable.minimumWidth
    }

    override fun getMinimumHeight(): Int {
        return drawable.minimumHeight
    }

    override fun getIntrinsicWidth(): Int {
        return drawable.intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return drawable.intrinsicHeight
    }

    override fun onBoundsChange(newBounds: Rect) {
        super.onBoundsChange(newBounds)
        newBounds.let { updateBounds(it) }
    }
}
