/*
 * Carries the pro screen's product ids and offer settings as immutable values, each with a
 * default, for the purchase sheets to read.
 */
package app

/**
 * The products the pro screen offers: the in-app product offered again to former subscribers
 * ([iapSku]) and the subscription ([subscriptionSku]). [updateRequired]: this version may no
 * longer sell them, and the pro screen asks for an update instead. A special offer (a promotion
 * text on the purchase sheet) runs while it is enabled and [specialOfferEndDate] has not passed;
 * it changes only what the sheet shows.
 */
class BillingConfig(
    val iapSku: String = "5.iap.pro.resubscribe",
    val subscriptionSku: String = "8.sub.pro.monthly",
    val updateRequired: Boolean = false,
    val specialOffer: SpecialOffer = SpecialOffer(false),
    val specialOfferEndDate: Long = 0L
) {
    class SpecialOffer(val isEnabled: Boolean)

    /**
     * True while the clock is before specialOfferEndDate; the default end of 0 is never ahead of
     * the clock, so by default this is false.
     */
    fun isSpecialOfferActive(): Boolean = System.currentTimeMillis() < specialOfferEndDate
}
