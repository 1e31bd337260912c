/*
 * PurchaseHolder adapts a billing purchase to the ids PurchaseInfo asks for.
 */
package app.purchase

/** A purchase as the server check sees it. */
interface PurchaseInfo {
    fun orderId(): String?
    fun productId(): String
}

/** A store purchase as [PurchaseInfo]. */
class PurchaseHolder(private val purchase: Purchase) : PurchaseInfo {
    override fun orderId(): String? = purchase.orderId
    /**
     * The first listed sku, or an empty string when none is listed.
     */
    override fun productId(): String = purchase.skus.firstOrNull() ?: ""
}
