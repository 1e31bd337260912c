/*
 * Holds the floating action button's icon and tints it on request.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/** The icon a screen puts on the floating action button; no data hides the button. */
class ViewHolderData(val icon: Drawable) {
    /**
     * The !! throws NullPointerException when the resource yields no drawable.
     */
    constructor(context: Context, @DrawableRes iconRes: Int) : this(context.getDrawable(iconRes)!!)

    /** Tints the icon with [color] (the wallpaper's accent). */
    fun iconPack(color: Int) = icon.setTint(color)

    /**
     * The same drawable object, so a tint applied by iconPack shows on it.
     */
    fun drawable(): Drawable = icon
}
