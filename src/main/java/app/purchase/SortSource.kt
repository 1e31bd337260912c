/*
 * createOrder returns a new RandomIntSource whose priorities come from ThreadLocalRandom.
 */
package app.purchase

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Makes the order behind SortOrder.Natural: random priorities from the calling thread's generator.
 */
object SortSource {
    fun createOrder(): SortOrder = object : RandomIntSource() {
        // Looked up on every call, so the generator belongs to whichever thread draws from the
        // order, not the one that created it.
        override fun getRandom(): Random = ThreadLocalRandom.current()
    }
}
