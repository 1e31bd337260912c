/*
 * Collects the launcher's shared animation pieces: the interpolators used by the fades and the
 * dialog animations, an elevation property for springs, and ActivityOptions bundles for launches.
 * Callers are to try makeLaunchOptions first and makeDefaultLaunchOptions second, as
 * IntentLauncher does. That way an activity grows from the tapped view when it has a size, and
 * fades in otherwise. The fade and dialog helpers return the ViewPropertyAnimator so callers can
 * chain more calls; it starts on its own on the next frame.
 */
package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.dynamicanimation.animation.FloatPropertyCompat

/**
 * The launcher's shared animations: fades, the interpolators for things coming in and going out,
 * and the options that make a started activity grow out of the view that was tapped.
 */
object ViewAnimations {
    /** For views coming in: fast start, gentle stop. */
    @JvmField
    val enterInterpolator: Interpolator = DecelerateInterpolator()

    /** For views going away: gentle start, fast end. */
    @JvmField
    val exitInterpolator: Interpolator = AccelerateInterpolator()

    /**
     * Shared by fadeIn and fadeOut; the dialog animations in AnimationHelper have their own
     * lengths.
     */
    private const val FADE_DURATION = 200L

    /** A view's elevation, for springs. */
    @JvmField
    val elevationProperty: FloatPropertyCompat<View> = object : FloatPropertyCompat<View>("elevation") {
        // Reads and writes View.elevation directly, so a spring animation can drive it with no
        // extra state.
        override fun getValue(view: View): Float = view.elevation

        override fun setValue(view: View, value: Float) {
            view.elevation = value
        }
    }

    /** Fades the view in to full opacity from its current alpha. */
    fun fadeIn(view: View): ViewPropertyAnimator =
        view.animate().alpha(1f).setDuration(FADE_DURATION).setInterpolator(enterInterpolator)

    /** Fades the view out to transparent. */
    fun fadeOut(view: View): ViewPropertyAnimator =
        view.animate().alpha(0f).setDuration(FADE_DURATION).setInterpolator(exitInterpolator)

    /**
     * Options for an activity started from [view]: it scales up from the view's bounds. Null when
     * there is no view (or it has no size), so callers fall back to [makeDefaultLaunchOptions].
     */
    fun makeLaunchOptions(view: View?): Bundle? {
        // A zero width or height would give an empty start rect, so such a view gets null, like a
        // missing one.
        if (view == null || view.width == 0 || view.height == 0) return null
        // The start rect runs from the view's own top-left corner at full width and height, so the
        // activity grows out of the whole view.
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
    }

    /** Options for an activity started without a source view: a plain fade. */
    fun makeDefaultLaunchOptions(context: Context): Bundle? =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()

    /**
     * animateIn and animateOut mirror each other. Out scales to SCALE_HIDDEN and fades to 0; in
     * goes back to scale 1 and full alpha. A view that should visibly animate in must first be put
     * in the hidden state.
     */
    object AnimationHelper {
        // 0.8 means the out animation leaves the view at 80% of its size, and animateIn grows it
        // back from there.
        private const val SCALE_HIDDEN = 0.8f
        // Coming in takes 250 ms and going out 200 ms, so an exit is quicker than an entry.
        private const val IN_DURATION = 250L
        private const val OUT_DURATION = 200L

        /** The view's margins (left, top, right, bottom); empty when its layout has none. */
        fun getMarginRect(view: View): Rect {
            // Layout params without margins give Rect() with all sides 0.
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return Rect()
            return Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
        }

        /** Scales and fades a dialog's layout in to its full size. */
        fun animateIn(view: View): ViewPropertyAnimator =
            view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(IN_DURATION)
                .setInterpolator(enterInterpolator)

        /** Scales and fades a dialog's layout out, back to where [animateIn] starts. */
        fun animateOut(view: View): ViewPropertyAnimator =
            view.animate()
                .scaleX(SCALE_HIDDEN)
                .scaleY(SCALE_HIDDEN)
                .alpha(0f)
                .setDuration(OUT_DURATION)
                .setInterpolator(exitInterpolator)
    }
}
