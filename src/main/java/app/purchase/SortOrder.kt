package app.purchase

abstract class SortOrder {
    abstract fun getPriority(): Int

    /** Delegates to the order supplied by [SortSource]. */
    companion object Natural : SortOrder() {
        /**
         * Created once, when the companion is first used, and reused by every later call.
         */
        private val instance = SortSource.createOrder()

        override fun getPriority(): Int {
            return instance.getPriority()
        }
    }
}
