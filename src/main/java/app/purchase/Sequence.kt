package app.purchase

/**
 * Each call to iterator() starts the block again from the beginning.
 */
fun <T> sequence(block: suspend SequenceScope<T>.() -> Unit): Sequence<T> {
    return object : Sequence<T> {
        override fun iterator(): Iterator<T> = iteratorOf(block)
    }
}

internal fun <T> iteratorOf(block: suspend SequenceScope<T>.() -> Unit): Iterator<T> {
    // SequenceScope can only be extended inside the standard library, whose builder iterator is
    // both receiver and completion, so it drives and ends the coroutine.
    return kotlin.sequences.iterator(block)
}
