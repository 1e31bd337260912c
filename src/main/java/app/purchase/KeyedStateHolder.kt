/*
 * Defines coroutine context keys for element subtypes stored under a base key, matched by identity
 * against either key.
 */
package app.purchase

import kotlin.coroutines.CoroutineContext

/**
 * A context key for a narrower element type stored under a base key: it covers its own key and the
 * topmost base key, and [valueFor] gives the element only when it is of the narrower type.
 */
abstract class KeyedStateHolder<E : CoroutineContext.Element>(
    baseKey: CoroutineContext.Key<*>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    /**
     * Following the chain means a holder built on another holder still matches the first key in
     * the chain that is not a holder.
     */
    private val topmostKey: CoroutineContext.Key<*> =
        if (baseKey is KeyedStateHolder<*>) baseKey.topmostKey else baseKey

    fun valueFor(element: CoroutineContext.Element): E? = safeCast(element)

    fun containsKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key
}
