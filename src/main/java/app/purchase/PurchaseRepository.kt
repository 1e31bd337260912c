/*
 * Guards every DAO call with one lock and a closed flag, and counts failures separately from both.
 */
package app.purchase

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The stored purchase records (the app database's PurchaseDao), as the purchase coroutines use
 * them, and a count of the store's failures. After [close] (the component is released, and the
 * database with it) nothing is read or written; [close] waits for a running access to finish, so
 * the database is never closed while this opens or reads it.
 */
class PurchaseRepository(private val dao: () -> PurchaseDao) {
    /**
     * Atomic and outside the lock, so counting works before and after close.
     */
    private val failures = AtomicInteger()
    private val lock = ReentrantLock()
    private var closed = false

    val failureCount: Int get() = failures.get()

    fun trackFailure() {
        failures.incrementAndGet()
    }

    /**
     * Runs under the lock; once closed, ifClosed is returned and the dao factory is not called at
     * all.
     */
    private fun <T> access(ifClosed: T, block: (PurchaseDao) -> T): T = lock.withLock {
        if (closed) ifClosed else block(dao())
    }

    /**
     * Gives an empty list after close.
     */
    fun getAll(): List<PurchaseRecord> = access(emptyList()) { it.getAllApps() }

    fun insertAll(records: List<PurchaseRecord>) = access(Unit) { it.insertApps(records) }

    /** Sets the flags of the records of [sku]. */
    fun updateFlags(sku: String, flags: Int) = access(Unit) { dao ->
        dao.getAllApps().filter { it.sku == sku }.forEach { dao.setIntSetting(it.productId, flags) }
    }

    /** Sets the bits [flags] on the record [id], keeping its other bits. */
    fun addFlags(id: String, flags: Int) = access(Unit) { it.setFlagSetting(id, flags) }

    fun deleteAll() = access(Unit) { it.deleteAll() }

    /**
     * Takes the same lock, so it waits until a running access ends; every later access sees
     * closed.
     */
    fun close() = lock.withLock { closed = true }
}
