/*
 * Returns the lifecycle's coroutine scope, creating one on first use and publishing it with
 * compare-and-set, so racing callers all get the same stored scope and only the winning caller
 * registers it.
 */
@file:JvmName("Bjq9Y8kmgY1")

package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

public fun oyuyvXAEUEBw7rm(lifecycle: Lifecycle): FyYDqPxU7Y2i4sMTV {
    while (true) {
        val existing = lifecycle.oyuyvXAEUEBw7rm.get() as LifecycleCoroutineScopeImpl?
        if (existing != null) return existing

        val scope = LifecycleCoroutineScopeImpl(
            lifecycle = lifecycle,
            coroutineContext = SupervisorJob() + Dispatchers.Main.immediate
        )

        // A failed swap means another thread stored a scope first, so the loop repeats and returns
        // that one.
        if (lifecycle.oyuyvXAEUEBw7rm.compareAndSet(null, scope)) {
            scope.register()
            return scope
        }
    }
}
