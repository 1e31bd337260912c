/*
 * Strict map lookup: absent keys throw, null-mapped keys yield null, and default-backed maps
 * delegate.
 */
package app.purchase

import java.util.NoSuchElementException

public fun <K, V> Map<K, V>.getOrFail(key: K): V = when (this) {
    is MapWithDefault<K, V> -> getOrImplicit(key)
    else -> get(key) ?: when (containsKey(key)) {
        true -> null as V
        else -> throw NoSuchElementException("Key $key is missing in the map.")
    }
}
