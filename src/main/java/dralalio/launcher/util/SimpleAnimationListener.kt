package dralalio.launcher.util

import android.view.animation.Animation

/**
 * An animation listener that ignores every event; subclasses override only the ones they need.
 */
open class SimpleAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
}
