/*
 * Suspends a coroutine until the view has a fresh layout.
 */
package app.purchase

import android.view.View
import androidx.core.view.doOnLayout
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the view has been laid out (at once when it already is). */
suspend fun View.awaitLaidOut() {
    // A pending layout request means the current bounds may change, so the view waits for that
    // pass.
    if (isLaidOut && !isLayoutRequested) return
    suspendCancellableCoroutine<Unit> { cont ->
        doOnLayout { if (cont.isActive) cont.resume(Unit) }
    }
}
