/*
 * Coroutine context with no elements. Folding returns the initial value, lookups give null,
 * removing a key returns itself, and adding another context yields that context, so it is the
 * identity for plus.
 */
package app.purchase

import java.io.Serializable
import kotlin.coroutines.CoroutineContext as StateHolder

internal object EmptyContext : StateHolder, Serializable {
    override fun <R> fold(initial: R, operation: (R, StateHolder.Element) -> R): R = initial
    override fun plus(context: StateHolder) = context
    override fun <E : StateHolder.Element> get(key: StateHolder.Key<E>): E? = null
    override fun minusKey(key: StateHolder.Key<*>): StateHolder = this
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyCoroutineContext"
}
