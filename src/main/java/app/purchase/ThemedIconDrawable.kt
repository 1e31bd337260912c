/*
 * Wraps an icon so it can be tinted with the theme's on-wallpaper colour.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import com.google.android.material.color.MaterialColors
import dralalio.launcher.R

/**
 * An icon drawn over the wallpaper beside a home row: the wrapped drawable takes the theme's
 * on-wallpaper colour, the colour of the home page's text.
 */
class ThemedIconDrawable(drawable: Drawable?) : DrawableWrapper(drawable) {

    /** Tints the icon with [context]'s on-wallpaper colour (light or dark text). */
    fun applyTheme(context: Context) {
        // mutate keeps the tint off other drawables sharing this icon's state. MaterialColors
        // throws IllegalArgumentException, labelled with the class name, when the theme lacks
        // onWallpaperColor.
        mutate().setTint(MaterialColors.getColor(context, R.attr.onWallpaperColor, javaClass.simpleName))
    }
}
