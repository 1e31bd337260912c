/*
 * Inserts the restored records into the repository, then rewrites each given purchase's flags by
 * SKU.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope

class RestorePurchasesCoroutine(
    private val model: PurchaseModel,
    private val restored: List<PurchaseRecord>,
    private val purchases: List<PurchaseRecord>,
) {
    lateinit var scope: CoroutineScope

    fun run() {
        model.repository.insertAll(restored)
        // Infix and/or evaluate left to right, so flags 0x13 become 0x03, then 0x0F.
        purchases.forEach { iap ->
            // Clear bit 0x10 and set bits 1, 2, 4 and 8.
            val state = iap.flags and 0x10.inv() or 1 or 2 or 8 or 4
            model.repository.updateFlags(iap.sku, state)
        }
    }
}
