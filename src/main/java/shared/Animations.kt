/*
 * Suspending waits for view and Lottie animations: each resumes its coroutine once from an end
 * listener and undoes its hook when the coroutine is cancelled.
 */
package shared

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Starts the view animation and returns when it ends (or is cancelled); cancelling the caller cancels it. */
suspend fun ViewPropertyAnimator.awaitEnd() = suspendCancellableCoroutine<Unit> { cont ->
    cont.invokeOnCancellation { cancel() }
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Cleared so a later animation on the same view's animator does not reach this
            // finished continuation.
            setListener(null)
            // After cancellation the continuation is no longer active, so it is not resumed.
            if (cont.isActive) cont.resume(Unit)
        }
    })
    start()
}

/** Returns once the Lottie animation that is playing ends or is cancelled; at once when none plays. */
suspend fun LottieAnimationView.awaitAnimationEnd() {
    if (!isAnimating) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removeAnimatorListener(this)
                if (cont.isActive) cont.resume(Unit)
            }

            // A cancelled animation also ends the wait.
            override fun onAnimationCancel(animation: Animator) = onAnimationEnd(animation)
        }
        cont.invokeOnCancellation { removeAnimatorListener(listener) }
        addAnimatorListener(listener)
    }
}
