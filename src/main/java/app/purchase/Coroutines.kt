/*
 * Starts a raw (receiver, continuation) function as a coroutine: it is viewed as a suspend lambda,
 * dispatched through the completion's interceptor, then resumed with Unit to run its first step.
 */
package app.purchase

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

fun <R, T> ((R, Continuation<T>) -> Any?).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    (this as suspend R.() -> T).createCoroutineUnintercepted(receiver, completion)
        .intercepted()
        .resumeWith(Result.success(Unit))
}
