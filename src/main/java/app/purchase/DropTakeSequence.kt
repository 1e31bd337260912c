/*
 * Declares drop and take by element count, each returning another Sequence of T.
 */
package app.purchase

/**
 * A sequence that makes its own drop and take results instead of wrapping itself.
 */
internal interface DropTakeSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
    fun take(n: Int): Sequence<T>
}
