package app.purchase

/**
 * Declares no members, so all behaviour comes from DefaultPurchaseSheetView.
 */
class BaseItem : DefaultPurchaseSheetView()
