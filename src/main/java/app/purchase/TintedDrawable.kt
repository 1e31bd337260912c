/*
 * Draws a wrapped drawable, tinted and centred, over CustomDrawable's own drawing. At construction
 * the inner drawable takes this drawable's visibility, state and level. Its bounds are recomputed
 * on every bounds update. Its intrinsic and minimum sizes are reported as this drawable's own.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

class TintedDrawable(
	context: Context?,
	private val drawable: Drawable,
	@ColorInt color: Int,
	iconSize: Int) : CustomDrawable(context, iconSize) {

	init {
		drawable.setTint(color)
		drawable.setVisible(isVisible, true)
		drawable.state = state
		drawable.level = level
		invalidateSelf()
	}

	/** Only the icon, on no background: [applyTint] gives it its colour (the weather icon). */
	constructor(drawable: Drawable) : this(null, drawable, Color.WHITE, Color.TRANSPARENT)

	/** Tints the icon in the text colour of [context]'s theme. */
	fun applyTint(context: Context) {
		val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
		drawable.setTint(attrs.getColor(0, Color.WHITE))
		attrs.recycle()
	}

	/** The icon's opacity, from 0 (invisible) to 1. */
	fun setOpacity(opacity: Float) {
		val alpha = (opacity * 255).roundToInt()
		drawable.alpha = alpha
		// Both the inner icon and this drawable's own drawing take the alpha; opacity 0.5 gives
		// 127.5, rounded to 128.
		setAlpha(alpha)
	}

	override fun onBoundsUpdated(rect: Rect) {
		super.onBoundsUpdated(rect)
		// The half-side is 3/11 of the width. For example, width 110 gives f = 30, so the icon is
		// a 60-pixel square around the centre.
		val f = rect.width().toFloat() * 0.27272728f
		drawable.setBounds(
			(this.centerX().toFloat() - f).toInt(),
			(this.centerY().toFloat() - f).toInt(),
			(this.centerX().toFloat() + f).toInt(),
			(this.centerY().toFloat() + f).toInt())
	}

	override fun draw(canvas: Canvas) {
		super.draw(canvas)
		drawable.draw(canvas)
	}

	override fun getIntrinsicHeight() = drawable.intrinsicHeight

	override fun getIntrinsicWidth() = drawable.intrinsicWidth

	override fun getMinimumHeight() = drawable.minimumHeight

	override fun getMinimumWidth() = drawable.minimumWidth

	companion object

}
