/*
 * Reads a purchase's fields through one interface; ProductInfoUtil builds a cache key from three
 * of them.
 */
package app.purchase

/**
 * A purchase as the pro state reads it: product, sku, time, signature and what it grants.
 */
interface ProductInfo2 {
    val productId: String
    val sku: String
    val expiryTime: Long
    val signature: String
    val cacheKey: String

    fun isSubscription(): Boolean
    fun isPurchased(): Boolean

    /**
     * keyOf joins sku, productId and expiryTime with two dashes; for example, sku s, productId p
     * and time 7 give s--p--7.
     */
    object ProductInfoUtil {
        /** The key of a purchase in caches: its sku, token and time together. */
        fun keyOf(info: ProductInfo2): String = "${info.sku}--${info.productId}--${info.expiryTime}"
    }
}
