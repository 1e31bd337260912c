/*
 * Declares an open purchase sheet view that adds nothing to FallbackImpl.
 */
package app.purchase

open class DefaultPurchaseSheetView : FallbackImpl()
