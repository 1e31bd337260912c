/*
 * Declares maps that supply a fallback value for keys they do not hold.
 */
package app.purchase

/**
 * A map that answers keys it does not hold with an implicit default value.
 */
interface MapWithDefault<K, out V> : Map<K, V> {
    fun getOrImplicit(key: K): V
}
