/*
 * An empty sequence whose drop and take return itself and whose iterator yields nothing.
 */
package app.purchase

internal object EmptyList : Sequence<Nothing>, DropTakeSequence<Nothing> {
    override fun drop(n: Int) = EmptyList

    override fun iterator(): Iterator<Nothing> = EmptyIterator

    override fun take(n: Int) = EmptyList
}
