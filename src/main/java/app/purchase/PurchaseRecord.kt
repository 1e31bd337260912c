/*
 * Stores one purchase as a Room row in the Purchase table, and several properties map to columns
 * with other names. Purchase state is packed into flags, and each predicate tests one bit.
 * isActive and isExcluded combine those bits with a check on the sku.
 */
package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Purchase")
class PurchaseRecord(
    @PrimaryKey @ColumnInfo(name = "purchase_token") override val productId: String,
    override val sku: String,
    @ColumnInfo(name = "purchase_time") override val expiryTime: Long,
    @ColumnInfo(name = "order_id") override val signature: String,
    val jwt: String?,
    /**
     * 0b01 : purchased
     * 0b10 : is subscription
     * 0b1000 : is auto renewing
     * 0b10000 : is lifetime
     * 0b100000 : is on hold
     * 0b10000000 : is excluded
     */
    var flags: Int,

) : ProductInfo2 {

    /**
     * Appending flags changes the key whenever any flag changes: flags 3 gives a key ending in
     * "--F3".
     */
    override val cacheKey: String
        get() = ProductInfo2.ProductInfoUtil.keyOf(this) + "--F${flags}"

    fun isExcluded(): Boolean {
        // A set bit 7 or any sku containing "test" counts as excluded, so flags 0b10000001 is
        // excluded whatever the sku.
        return flags and (1 shl 7) == 1 shl 7 || isTestSku()
    }

    fun isLifetime(): Boolean {
        return flags and (1 shl 4) == 1 shl 4
    }

    fun isOnHold(): Boolean {
        return flags and (1 shl 5) == 1 shl 5
    }

    override fun isSubscription(): Boolean {
        return flags and (1 shl 1) == 1 shl 1
    }

    fun isTestSku(): Boolean {
        return "test" in sku
    }

    override fun isPurchased(): Boolean {
        return flags and (1 shl 0) == 1 shl 0
    }

    /**
     * flags 0b11 with a non-test sku is active, and setting the lifetime bit (0b10011) makes it
     * inactive.
     */
    val isActive: Boolean get() = isPurchased() && isSubscription() && !isLifetime() && !isExcluded()

    fun isAutoRenewing(): Boolean {
        return flags and (1 shl 3) == 1 shl 3
    }

    override fun toString(): String {
        // Only whether jwt is null is printed, never its content.
        return "PE(sku='$sku', jwtNotNull=${jwt != null}, flags=$flags)"
    }
}
