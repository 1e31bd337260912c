@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.purchase

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs [block] with [receiver] in the current thread until its first suspension point and completes
 * [coroutine] with its result. Returns [COROUTINE_SUSPENDED] when the block suspended or children are
 * still running; a failure is rethrown.
 */

fun <T, R> invokeUndispatched(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // Attaching to the parent first lets the parent's cancellation reach the block and lets the
    // parent wait for this coroutine.
    coroutine.initParentJob()
    val result = try {
        (block as (R, Continuation<T>) -> Any?)(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // Children are still active, so the final value reaches the caller later through uCont.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        val cont = coroutine.uCont
        // When recovery is on, the caller's frames are added to the rethrown exception's stack
        // trace.
        throw if (RECOVER_STACK_TRACES && cont is CoroutineStackFrame) {
            recoverFromStackFrame(cause, cont)
        } else {
            cause
        }
    } else return state.unboxState()
}

/**
 * Starts [block] in the current thread with the context of [completion] installed and resumes
 * [completion] directly when the block finishes without suspending.
 */

fun <R, T> startCoroutineCancellable(
    block: suspend (R) -> T,
    receiver: R,
    completion: Continuation<T>
) {
    probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context's thread-local elements are installed for the call and undone in finally,
        // even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (block as (R, Continuation<T>) -> Any?)(receiver, completion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // The block threw before it could suspend
        completion.resumeWithException(e)
        // Returning here keeps completion from being resumed a second time below.
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        completion.resume(value as T)
    }
}

/**
 * Same as [invokeUndispatched], but a [TimeoutCancellationException] raised for this very coroutine is
 * not rethrown; the block's own result is returned instead unless the block itself failed.
 * Other exceptions are still delivered.
 */

fun <T, R> invokeUndispatchedIgnoringTimeout(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    coroutine.initParentJob()
    val result = try {
        (block as (R, Continuation<T>) -> Any?)(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout aimed at this coroutine is ignored; a timeout raised for a nested
        // coroutine still propagates.
        if (!(cause is TimeoutCancellationException && cause.coroutine === coroutine)) {
            val cont = coroutine.uCont
            throw if (RECOVER_STACK_TRACES && cont is CoroutineStackFrame) {
                recoverFromStackFrame(cause, cont)
            } else {
                cause
            }
        }
        // If the block itself threw, that exception is rethrown rather than the timeout's.
        if (result is CompletedExceptionally) {
            val resultCause = result.cause
            val cont = coroutine.uCont
            throw if (RECOVER_STACK_TRACES && cont is CoroutineStackFrame) {
                recoverFromStackFrame(resultCause, cont)
            } else {
                resultCause
            }
        }
        // The block's own return value is given back, not the completion state.
        return result
    }
    return state.unboxState()
}
