package app

/**
 * The products the pro screen offers: the in-app product offered again to former subscribers
 * ([iapSku]) and the subscription ([subscriptionSku]). [updateRequired]: this version may no
 * longer sell them, and the pro screen asks for an update instead.
 */
class BillingConfig(
    val iapSku: String = "5.iap.pro.resubscribe",
    val subscriptionSku: String = "8.sub.pro.monthly",
    val updateRequired: Boolean = false
)
