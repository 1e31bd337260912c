/*
 * Draws its bitmap stretched into a rectangle shrunk inside the drawable's bounds, with the margin
 * derived from the given scale.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable

/**
 * A BitmapDrawable that insets all its contents.
 */
class InsetBitmapDrawable(bitmap: Bitmap, searchBarDynamicIconScale: Float) :
  BitmapDrawable(bitmap) {

  private var insetRect: Rect
  /**
   * This is the margin per side as a fraction of the width: a scale of 0.8 gives 0.1.
   */
  private val insetRatio: Float = (1f - searchBarDynamicIconScale) / 2

  init {
    insetRect = Rect(0, 0, bitmap.width, bitmap.height)
  }

  override fun draw(canvas: Canvas) {
    canvas.drawBitmap(bitmap, null, insetRect, paint)
  }

  override fun onBoundsChange(bounds: Rect?) {
    super.onBoundsChange(bounds)
    bounds ?: return

    // The width alone sets the margin for all four sides, so 100×50 bounds with a ratio of 0.1
    // give Rect(10, 10, 90, 40).
    val padding = (bounds.width() * insetRatio)
    insetRect = Rect(
      (bounds.left + padding).toInt(),
      (bounds.top + padding).toInt(),
      (bounds.right - padding).toInt(),
      (bounds.bottom - padding).toInt()
    )
  }
}
