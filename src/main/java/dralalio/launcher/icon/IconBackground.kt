/*
 * Builds an oval GradientDrawable sized to app_icon_size and, when a glyph is given, a
 * LayerDrawable with the glyph inset over it.
 */
package dralalio.launcher.icon

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import dralalio.launcher.R

/**
 * A glyph (24dp, white) on a round grey background the size of an app icon, for list entries that
 * stand for an action rather than an app.
 */
fun createBackground(context: Context, glyph: Drawable?): Drawable {
    val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
    val circle = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(context.getColor(R.color.placeholder_preview_background))
        setSize(size, size)
    }
    if (glyph == null) return circle
    // mutate gives the glyph its own state, so changes made through this layer do not reach other
    // drawables sharing it; a quarter inset on each side puts the glyph in the middle half, e.g.
    // 12px on each side of a 48px icon.
    return LayerDrawable(arrayOf(circle, glyph.mutate())).apply {
        val inset = size / 4
        setLayerInset(1, inset, inset, inset, inset)
    }
}
