/*
 * Declares two no-argument methods, each of which always throws NullPointerException.
 */
package androidx.lifecycle

public class tLzNqR9MoT4KOPpV5F {

    public fun cy1z3aJUgG2D34NDdbPQ7P() {
        throw NullPointerException()
    }

    public fun oyuyvXAEUEBw7rm() {
        throw NullPointerException()
    }
}
