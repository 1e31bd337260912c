/*
 * Exposes a single read-only set of names; implementers decide its contents.
 */
package app.purchase

/**
 * A descriptor that keeps the set of its element names, so it need not be rebuilt on each lookup.
 */
internal interface ElementNamesDescriptor {
    val elementNames: Set<String>
}
