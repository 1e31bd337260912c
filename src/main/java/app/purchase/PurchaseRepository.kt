package app.purchase

import java.util.concurrent.atomic.AtomicInteger

/**
 * The stored purchase records (the app database's PurchaseDao), as the purchase coroutines use
 * them, and a count of the store's failures.
 */
class PurchaseRepository(private val dao: () -> PurchaseDao) {
    private val failures = AtomicInteger()

    val failureCount: Int get() = failures.get()

    fun trackFailure() {
        failures.incrementAndGet()
    }

    fun getAll(): List<PurchaseRecord> = dao().getAllApps()

    fun insertAll(records: List<PurchaseRecord>) = dao().insertApps(records)

    /** Sets the flags of the records of [sku]. */
    fun updateFlags(sku: String, flags: Int) {
        getAll().filter { it.sku == sku }.forEach { dao().setIntSetting(it.productId, flags) }
    }
}
