/*
 * Starts verification on the model only when its check of the given purchases returns true.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompareWithDatabaseCoroutine(
    private val model: PurchaseModel,
    private val purchases: List<PurchaseRecord>,
) {
    lateinit var scope: CoroutineScope

    suspend fun run() {
        // The check runs on the IO dispatcher; startVerification then runs back on the caller's
        // context.
        val shouldVerify = withContext(Dispatchers.IO) {
            model.checkActivePurchases(purchases)
        }
        if (shouldVerify) {
            model.startVerification()
        }
    }
}
