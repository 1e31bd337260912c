/*
 * Wraps one ARGB int that equals, hashCode and iconPack use or return directly. The colour is
 * written to and read from a single preferences key.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.content.ContextCompat
import dralalio.launcher.R

private const val PREF_ACCENT_COLOR = "dralalio.launcher.key.WALLPAPER_ACCENT_COLOR"

/**
 * The accent colour taken from the wallpaper (the wallpaper mode that the home screen tints its
 * accents with). Saved with the wallpaper's other theme values.
 */
class DependencyRule private constructor(val color: Int) {

    /** Fully transparent colours and pure white or black cannot tint anything readable. */
    val isValid: Boolean
        get() = Color.alpha(color) == 255 && color != Color.WHITE && color != Color.BLACK

    /**
     * Only puts the value; the caller must apply or commit the editor for it to persist.
     */
    fun saveTo(editor: SharedPreferences.Editor) {
        editor.putInt(PREF_ACCENT_COLOR, color)
    }

    override fun equals(other: Any?): Boolean = other is DependencyRule && other.color == color

    override fun hashCode(): Int = color

    /** The colour that tints icons in this mode. */
    fun iconPack(): Int = color

    override fun toString(): String = "DependencyRule(#${Integer.toHexString(color)})"

    companion object {
        /**
         * Keeps the colour as given, without the isValid check that loadFromPrefs applies.
         */
        fun create(context: Context, color: Int): DependencyRule = DependencyRule(color)

        /**
         * Null when the key is absent or the stored colour fails isValid, e.g. a stored 0x80FF0000
         * with alpha 128.
         */
        fun loadFromPrefs(prefs: SharedPreferences): DependencyRule? =
            if (prefs.contains(PREF_ACCENT_COLOR)) DependencyRule(prefs.getInt(PREF_ACCENT_COLOR, 0)).takeIf { it.isValid } else null

        fun defaultFor(context: Context): DependencyRule =
            DependencyRule(ContextCompat.getColor(context, R.color.niagara_mid_blue))
    }
}
