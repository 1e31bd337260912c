package app.purchase

/**
 * Selector for mapping [PurchaseRecord] instances to their associated product IDs.
 */
private val ProductIdSelector: (PurchaseRecord) -> CharSequence = { it.productId }
