/*
 * Passes a single purchase record to the model's validatePurchase and returns once it completes.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope

class ProcessPurchaseCoroutine(
    private val model: PurchaseModel,
    private val purchase: PurchaseRecord,
) {

    lateinit var scope: CoroutineScope

    suspend fun run() {
        model.validatePurchase(purchase)
    }
}
