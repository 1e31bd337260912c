package app.purchase

fun <R, T> ((R, Continuation<T>) -> Any?).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // Goes through the context's interceptor, then resumes with Unit to start the body.
    createCoroutineUnintercepted(receiver, completion)
        .intercepted()
        .resumeWith(Result.success(Unit))
}
