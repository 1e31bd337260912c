/*
 * Delegates to ResourcesCompat.getFont, which loads the font synchronously and returns a nullable
 * Typeface.
 */
package app.purchase

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/** Loads the fonts bundled in res/font. */
object FontResources {
    fun getFont(context: Context, @FontRes id: Int): Typeface? = ResourcesCompat.getFont(context, id)
}
