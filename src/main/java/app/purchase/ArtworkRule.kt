/*
 * Holds the two colours of the default media artwork, read from the context's theme by fromTheme.
 * The values are fixed once built, so a theme change needs a new rule.
 */
package app.purchase

import android.content.Context
import androidx.annotation.ColorInt
import dralalio.launcher.R

/**
 * The colours of the media card's default artwork: the note is tinted [left] on a circle filled
 * with [right].
 */
class ArtworkRule(@ColorInt val left: Int, @ColorInt val right: Int) {

    companion object {
        /** The theme's onBackgroundColor on its backgroundColorSecondary; a missing one gives 0. */
        fun fromTheme(context: Context): ArtworkRule =
            context.withStyledAttributes(R.attr.onBackgroundColor, R.attr.backgroundColorSecondary) {
                ArtworkRule(getColor(0, 0), getColor(1, 0))
            }
    }
}
