package app.purchase

import dralalio.launcher.core.DialogHost
import kotlinx.coroutines.Dispatchers

/**
 * offset and limit are fixed at construction; subclasses decide whether the sink is usable through
 * isSupported.
 */
abstract class AppListSink(
    protected val store: AppListStore,
    protected val source: DialogHost,
    val offset: Int,
    val limit: Int,
) {
    /** Saves run on it one at a time, in the order asked for, so an older state never lands after a newer one. */
    protected val saveDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * The single-item forms all wrap the item in a one-element list and go through the batch
     * method.
     */
    fun insert(item: Item) {
        insertAll(listOf(item))
    }

    abstract fun updateAll(items: List<Item>)

    abstract fun replaceAll(items: List<Item>)

    abstract fun insertAll(items: List<Item>)

    abstract fun isSupported(): Boolean

    fun replace(item: Item) {
        replaceAll(listOf(item))
    }

    fun update(item: Item) {
        updateAll(listOf(item))
    }
}
