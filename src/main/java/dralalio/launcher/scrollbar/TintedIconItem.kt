/*
 * Wraps a drawable as a scroll entry for a given section, with a label shown at 80% size. It
 * builds two cached variants on demand, and both tint backgroundSource. By default
 * backgroundSource is a new drawable from the icon's constant state, or baseIcon itself when there
 * is none. Each cache is rebuilt only when its key argument differs from the previous call, so
 * repeated calls with the same key return the same instance.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import androidx.core.content.ContextCompat
import app.purchase.Ids
import common.ThemedDrawable
import dralalio.launcher.R
import dralalio.launcher.util.ViewUtils

class TintedIconItem(
    private val baseIcon: Drawable,
    labelText: String = "",
    section: ScrollSection,
    private val backgroundSource: Drawable = baseIcon.constantState?.newDrawable() ?: baseIcon
) : ScrollItem(section) {
    override val label: CharSequence = SpannableStringBuilder().append(labelText, RelativeSizeSpan(0.8f), 0)
    /**
     * The id depends only on the section, so two items in the same section are equal under equals
     * below, whatever their icon or label.
     */
    override val stableId = Ids.forSection(section)
    private var icon: Drawable? = null
    private var cachedSizePx: Int? = null
    // Re-tints only when the requested value differs from the cached one
    fun iconForSize(sizePx: Int): Drawable? {
        if (cachedSizePx != sizePx) {
            cachedSizePx = sizePx
            icon = ViewUtils.tintDrawable(backgroundSource, sizePx)
        }
        return icon
    }
    /**
     * Equality is by stable id alone and matches any ScrollItem subtype that has the same id.
     */
    override fun equals(other: Any?) = other is ScrollItem && stableId == other.stableId
    override fun hashCode() = super.hashCode() * 31 + stableId.hashCode()

    private var cachedDark: Boolean? = null
    private var themedBackgroundCache: ThemedDrawable? = null
    // Rebuilt only when the wallpaper brightness changes
    fun themedBackground(c: Context, dark: Boolean): Drawable? {
        if (cachedDark != dark) {
            cachedDark = dark
            // A dark wallpaper selects on_wallpaper_dark and a light one on_wallpaper_light; the
            // tinted result is wrapped and given a stroke before it is cached.
            val color = ContextCompat.getColor(c, if (dark) R.color.on_wallpaper_dark else R.color.on_wallpaper_light)
            themedBackgroundCache = ThemedDrawable(ViewUtils.tintDrawable(backgroundSource, color)).apply { applyStroke(c) }
        }
        return themedBackgroundCache
    }

    companion object
}
