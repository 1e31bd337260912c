/*
 * Draws a wrapped drawable shrunk and centred within its bounds, moving every side in by one pixel
 * amount taken from the bounds' width and insetRatio. onBoundsChange computes that inset and hands
 * the reduced rectangle to the wrapper. getPadding and getOpacity then account for the undrawn
 * margin.
 */
package app.purchase

import android.annotation.SuppressLint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawableWrapper
import kotlin.math.roundToInt

@SuppressLint("RestrictedApi")
class RatioInsetDrawable(drawable: Drawable, private val insetRatio: Float) : DrawableWrapper(drawable) {
    private val insetBounds = Rect()
    private var inset = 0

    override fun getOpacity(): Int {
        val opacity = super.getOpacity()
        // An opaque inner drawable still leaves the margin undrawn, so the result is reported
        // translucent.
        return if (opacity == PixelFormat.OPAQUE) {
            PixelFormat.TRANSLUCENT
        } else opacity
    }

    override fun getPadding(rect: Rect): Boolean {
        super.getPadding(rect)
        rect.left += inset
        rect.top += inset
        rect.right += inset
        rect.bottom += inset
        return true
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        if (bounds == null)
            return
        // For width 100 and ratio 0.8, inset = round(100 × 0.1) = 10, so each side moves in 10 px;
        // the height loses the same 20 px whatever its size.
        inset = (bounds.width() * ((1 - insetRatio) / 2f)).roundToInt()
        insetBounds.set(bounds)
        insetBounds.left += inset
        insetBounds.top += inset
        insetBounds.right -= inset
        insetBounds.bottom -= inset
        super.onBoundsChange(insetBounds)
    }
}
