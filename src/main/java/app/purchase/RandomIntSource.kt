/*
 * Sort order that gives each call a new random priority.
 */
package app.purchase

import java.util.Random

abstract class RandomIntSource : SortOrder() {
    abstract fun getRandom(): Random
    public override fun getPriority(): Int {
        return getRandom().nextInt()
    }
}
