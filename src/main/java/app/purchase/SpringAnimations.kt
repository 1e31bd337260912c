/*
 * Coroutine and setup helpers for ViewSpringAnimation. setSpringParams swaps in a fresh spring
 * aimed at the current target. awaitCompletion turns the end listener into a suspension.
 */
package app.purchase

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Gives the animation a spring of this stiffness and damping ratio (no bounce unless asked for),
 * heading for the value it has now.
 */
fun ViewSpringAnimation<*>.setSpringParams(stiffness: Float, dampingRatio: Float = SpringForce.DAMPING_RATIO_NO_BOUNCY) {
    // getValue is the current spring's final position, or the start value before any spring
    // exists, so the new spring keeps the same target.
    setSpring(SpringAnimator(value).also {
        it.stiffness = stiffness
        it.dampingRatio = dampingRatio
    })
}

/**
 * Suspends until the spring comes to rest (at once when it is not running). Cancelling the caller
 * cancels the animation.
 */
suspend fun ViewSpringAnimation<*>.awaitCompletion() {
    // Without this check a stopped spring would never report an end, and the caller would hang.
    if (!isRunning) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
                // Removes itself so repeated awaits don't pile up listeners.
                removeEndListener(this)
                // isActive guards against resuming a continuation that was already cancelled.
                if (cont.isActive) cont.resume(Unit)
            }
        }
        addEndListener(listener)
        cont.invokeOnCancellation {
            removeEndListener(listener)
            // Cancelling the waiting coroutine also stops the spring where it is.
            cancel()
        }
    }
}
