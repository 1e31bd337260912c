/*
 * A typed marker for three-argument functions returning R; it declares no invoke.
 */
package app.purchase

interface TriFunction<P1, P2, P3, R> : Function<R>
