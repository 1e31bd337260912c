package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

class TintedDrawable(
	context: Context?,
	private val drawable: Drawable,
	@ColorInt color: Int,
	iconSize: Int) : CustomDrawable(context, iconSize) {

	init {
		drawable.setTint(color)
		// The wrapped drawable is given this drawable's visibility, state and level so it starts
		// out matching its host.
		drawable.setVisible(isVisible, true)
		drawable.state = state
		drawable.level = level
		invalidateSelf()
	}

	override fun onBoundsUpdated(rect: Rect) {
		super.onBoundsUpdated(rect)
		// The inner drawable spans 0.27272728 of the width on each side of the centre; at width
		// 110 it is offset by 30, so 60 pixels wide.
		val f = rect.width().toFloat() * 0.27272728f
		drawable.setBounds(
			(this.centerX().toFloat() - f).toInt(),
			(this.centerY().toFloat() - f).toInt(),
			(this.centerX().toFloat() + f).toInt(),
			(this.centerY().toFloat() + f).toInt())
	}

	override fun draw(canvas: Canvas) {
		// The base drawing comes first, so the tinted icon is painted on top of it.
		super.draw(canvas)
		drawable.draw(canvas)
	}

	/**
	 * Size queries report the wrapped drawable, not the icon size passed to the base.
	 */
	override fun getIntrinsicHeight() = drawable.intrinsicHeight

	override fun getIntrinsicWidth() = drawable.intrinsicWidth

	override fun getMinimumHeight() = drawable.minimumHeight

	override fun getMinimumWidth() = drawable.minimumWidth

	companion object

}
