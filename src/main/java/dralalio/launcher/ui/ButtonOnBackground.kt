/*
 * Recolors the default button for use on the app background: the fill takes the theme's
 * backgroundColor and the ripple takes onBackgroundRippleColor, with indices 0 and 1 following the
 * order in which the attributes are requested.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import app.purchase.withStyledAttributes
import dralalio.launcher.R

class ButtonOnBackground
@JvmOverloads
constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0,
) : ButtonDefaultBackground(
    context,
    set,
    defStyle,
) {
    init {
        context.withStyledAttributes(
            R.attr.backgroundColor, R.attr.onBackgroundRippleColor,
        ) {
            setBackgroundColor(getColor(0, 0))
            rippleColor = ColorStateList.valueOf(getColor(1, 0))
        }
    }
}
