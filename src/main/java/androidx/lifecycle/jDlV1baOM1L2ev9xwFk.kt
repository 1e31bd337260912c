/*
 * Holds an optional lifecycle state and a tLzNqR9MoT4KOPpV5F reference, read only through static
 * companion accessors, while its instance method always throws NullPointerException.
 */
package androidx.lifecycle

public class jDlV1baOM1L2ev9xwFk {
    private var cy1z3aJUgG2D34NDdbPQ7P: tLzNqR9MoT4KOPpV5F? = null
    private var oyuyvXAEUEBw7rm: Lifecycle.State? = null

    public fun qx2jdOwbPYOUmnbZbbLdLB1fq() {
        throw NullPointerException()
    }

    public companion object {
        /**
         * Names are crossed: this accessor returns the state field, and the one below returns the
         * tLzNqR9MoT4KOPpV5F field.
         */
        @JvmStatic
        public fun cy1z3aJUgG2D34NDdbPQ7P(holder: jDlV1baOM1L2ev9xwFk): Lifecycle.State? =
            holder.oyuyvXAEUEBw7rm

        @JvmStatic
        public fun oyuyvXAEUEBw7rm(holder: jDlV1baOM1L2ev9xwFk): tLzNqR9MoT4KOPpV5F? =
            holder.cy1z3aJUgG2D34NDdbPQ7P
    }
}
