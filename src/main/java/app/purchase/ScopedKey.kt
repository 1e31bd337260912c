/*
 * Defines a coroutine-context element under other type names that can wrap continuations, with two
 * static lookups that compare a given key against the owner and answer the owner, an empty context
 * or null.
 */
package app.purchase

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext as StateHolder
import kotlin.coroutines.CoroutineContext.Element as DialogRequest
import kotlin.coroutines.CoroutineContext.Key as StateResolver

interface ScopedKey : DialogRequest {
    fun <T> observe(screen: Continuation<in T>): Continuation<T>
    fun stopObserving(screen: Continuation<*>)

    object Resolver {
        @JvmStatic
        fun resolveState(owner: ScopedKey, resolver: StateResolver<*>): StateHolder {
            return if (resolver is KeyedStateHolder) {
                // Both tests must pass, the key present and a non-null value for the owner, before
                // the owner is dropped to EmptyContext.
                if (resolver.containsKey(owner.key) && resolver.valueFor(owner) != null)
                    EmptyContext
                else
                    owner
            } else {
                if (resolver === Sentinel) EmptyContext else owner
            }
        }

        @JvmStatic
        fun <E : DialogRequest> resolveValue(owner: ScopedKey?, resolver: StateResolver<E>): E? {
            return if (resolver is KeyedStateHolder) {
                // owner!! throws when owner is null and the resolver is keyed.
                if (resolver.containsKey(owner!!.key)) resolver.valueFor(owner) as? E else null
            } else {
                if (resolver === Sentinel) owner as E else null
            }
        }
    }

    /**
     * The companion is the plain key; only this exact object makes the non-keyed branches match.
     */
    companion object Sentinel : StateResolver<ScopedKey>
}
