/*
 * Draws one character centered in the drawable, recomputing its text size and position each time
 * the bounds change, so drawing only reuses the stored values.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

class CharacterDrawable(
    context: Context,
    c: Char,
    color: Int,
    size: Int
) : CustomDrawable(context, size) {
    private val paint: Paint = Paint()
    private var textX = 0f
    private var textY = 0f
    private val text = c.toString()

    init {
        paint.color = color
        paint.isAntiAlias = true
    }

    override fun onBoundsUpdated(bounds: Rect) {
        super.onBoundsUpdated(bounds)
        // The text size is two thirds of the width, so a 96 px wide bound gives 64 px text.
        paint.textSize = bounds.width() * 0.66666666666f
        // Half the measured text width is subtracted so that the glyph straddles the horizontal
        // center.
        textX = centerX() - paint.measureText(text) / 2f
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the glyph vertically.
        textY = centerY() - (paint.descent() + paint.ascent()) / 2f
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawText(text, textX, textY, paint)
    }

    companion object
}
