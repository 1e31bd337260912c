/*
 * Holds the home screen's layout direction in one shared instance, set by updateRtlState and read
 * through isRtl. It also groups stateless helpers for sizes, tints and screen bounds in the
 * companion and in Tints. The private constructor leaves instance as the only ViewUtils.
 */
package dralalio.launcher.util

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * View helpers. [instance] keeps the layout direction of the home screen, updated from its
 * resources whenever the activity is created.
 */
class ViewUtils private constructor() {

    /** Whether the home screen lays out right to left. */
    var isRtl: Boolean = false
        /**
         * Only updateRtlState changes it, so it stays false until that has run.
         */
        private set

    fun updateRtlState(resources: Resources) {
        // Reads the direction from the given resources' configuration, so calling this again after
        // a locale change updates it.
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    object Tints {
        /** Tints the view's background with one colour. */
        fun setBackgroundTint(color: Int, view: View) {
            // One colour for every state, applied through ViewCompat so older versions are covered
            // too.
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
        }
    }

    companion object {
        @JvmStatic
        val instance = ViewUtils()

        fun setViewHeight(view: View, height: Int) {
            val params = view.layoutParams
            params.height = height
            // Assigning the params back, not just editing them, makes the view request a new
            // layout.
            view.layoutParams = params
        }

        /** A tinted copy of the drawable; the original and others sharing its state keep their colour. */
        fun tintDrawable(drawable: Drawable, color: Int): Drawable {
            // mutate gives the drawable its own state before wrapping, so the tint does not spread
            // to other drawables loaded from the same resource.
            val wrapped = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTint(wrapped, color)
            return wrapped
        }

        fun tintFab(color: Int, fab: FloatingActionButton) {
            // The same colour in every state of the button.
            fab.backgroundTintList = ColorStateList.valueOf(color)
        }

        fun tintToolbar(color: Int, toolbar: Toolbar) {
            // Sets a plain colour, replacing a background that is not a colour drawable.
            toolbar.setBackgroundColor(color)
        }

        /** The view's bounds in screen coordinates. */
        fun getScreenRect(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // For example, a 100×40 view at (20, 300) gives Rect(20, 300, 120, 340).
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
