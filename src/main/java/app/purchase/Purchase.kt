package app.purchase

/** The billing library's purchase, as the purchase code names it. */
typealias Purchase = com.android.billingclient.api.Purchase
