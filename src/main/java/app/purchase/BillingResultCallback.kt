/*
 * Single-method WrapperItem callback taking a ListItem, usable as a lambda.
 */
package app.purchase

import app.purchase.ListItem

fun interface BillingResultCallback : WrapperItem {
    fun onResult(item: ListItem)
}
