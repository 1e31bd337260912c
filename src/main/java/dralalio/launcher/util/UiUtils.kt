package dralalio.launcher.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Small view helpers for the home window.
 */
object UiUtils {
    /** True while the UI is laid out right to left; set from the current configuration. */
    @JvmStatic
    var isRtl: Boolean = false
        private set

    @JvmStatic
    fun updateRtlState(resources: Resources) {
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /** A tintable copy of the drawable that does not change other users of the same resource. */
    @JvmStatic
    fun wrapDrawable(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable).mutate()

    /** Colours the toolbar's box, keeping its shape. */
    @JvmStatic
    fun tintToolbar(color: Int, toolbar: Toolbar) {
        val background = toolbar.background
        if (background == null) {
            toolbar.setBackgroundColor(color)
        } else {
            val tinted = wrapDrawable(background)
            DrawableCompat.setTint(tinted, color)
            toolbar.background = tinted
        }
    }
}
