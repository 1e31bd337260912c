package app.purchase

/** The root of the FallbackImpl / DefaultPurchaseSheetView chain; it adds no behaviour. */
open class BaseImpl
