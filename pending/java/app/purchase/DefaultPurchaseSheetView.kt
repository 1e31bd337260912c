package app.purchase

/**
 * Adds nothing to FallbackImpl; subclasses may override it.
 */
internal open class DefaultPurchaseSheetView : FallbackImpl()
