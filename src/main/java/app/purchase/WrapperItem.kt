package app.purchase

/**
 * Marks a list entry that wraps an item of its own: tiles that are one show that item's popup on a
 * long press.
 */
interface WrapperItem {
    /**
     * The wrapped item whose popup a long press shows. Not abstract, because [BillingResultCallback]
     * (a `fun interface`) is a wrapper too and may have no other abstract member: a wrapper that
     * holds no item keeps this null and shows no popup.
     */
    val item: Item? get() = null
}
