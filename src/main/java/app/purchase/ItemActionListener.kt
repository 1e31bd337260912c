/*
 * Receives item selection, check toggles with their new state, and item removal.
 */
package app.purchase

import app.purchase.ListItem

internal interface ItemActionListener : BaseItemListener {
    fun onItemSelected(item: ListItem)
    fun onItemToggled(item: ListItem, isChecked: Boolean)
    fun onItemRemoved(item: ListItem)
}
