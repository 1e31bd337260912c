/*
 * Returns the repository's getAll result as Any, so callers must cast it.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope

class QueryPurchasesCoroutine(
    private val model: PurchaseModel,
) {
    lateinit var scope: CoroutineScope

    suspend fun run() : Any {
        return model.repository.getAll()
    }
}
