/*
 * Open, so it can be subclassed or used as an object expression; each callback ignores its
 * nullable Animation argument.
 */
package dralalio.launcher.util

import android.view.animation.Animation

/**
 * An [Animation.AnimationListener] whose callbacks do nothing; override the ones needed.
 */
open class SimpleAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
