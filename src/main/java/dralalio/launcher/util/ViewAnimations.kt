package dralalio.launcher.util

import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Common view animations.
 */
object ViewAnimations {
    /** Shows the view and fades it to fully opaque from its current alpha. */
    fun fadeIn(view: View): ViewPropertyAnimator {
        view.visibility = View.VISIBLE
        return view.animate().alpha(1f)
    }

    /** Fades the view to fully transparent from its current alpha. */
    fun fadeOut(view: View): ViewPropertyAnimator = view.animate().alpha(0f)
}
