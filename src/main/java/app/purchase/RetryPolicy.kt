/*
 * Keeps an attempt counter and a wake-up signal shared between the waiting coroutine and retry.
 */
package app.purchase

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Backoff between attempts to reach the store or the server: each wait doubles, from
 * [initialDelay] up to [maxDelay]. After [maxAttempts] waits the policy hands over to the user
 * ([isRetryable]: an error is shown and the user retries), and [retry] starts over, also cutting a
 * running wait short.
 */
class RetryPolicy(
    private val initialDelay: Long = 1000L,
    private val maxDelay: Long = 32000L,
    private val maxAttempts: Int = 5
) {
    private var attempts = 0
    private var wakeUp = CompletableDeferred<Unit>()

    /** True once the automatic attempts are used up, so the user decides when to try again. */
    fun isRetryable(): Boolean = attempts >= maxAttempts

    /** Waits out the next backoff, or until [retry] is called. */
    suspend fun awaitBackoff() {
        // The delay doubles per attempt and stops at maxDelay. With the defaults it runs 1000,
        // 2000, 4000, 8000, 16000, then 32000 from the sixth wait on. The shift is capped at 20 so
        // the number stays in range.
        val wait = (initialDelay shl attempts.coerceAtMost(20)).coerceAtMost(maxDelay)
        attempts++
        val signal = wakeUp
        // Ends quietly on timeout, which yields null, or as soon as the signal completes.
        withTimeoutOrNull(wait) { signal.await() }
    }

    /** Starts the attempts over and ends a running wait at once. */
    fun retry() {
        attempts = 0
        // Completed before being replaced, so a coroutine waiting on it wakes at once; the next
        // wait uses the fresh signal.
        wakeUp.complete(Unit)
        wakeUp = CompletableDeferred()
    }
}
