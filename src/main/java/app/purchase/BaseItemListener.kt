/*
 * Declares the hook a list row calls to set up click handling on its view.
 */
package app.purchase

import android.view.View

/**
 * Told about what happens to the rows of a list (see [ItemActionListener]); each row made with it
 * ([PreviewHolder]) lets it set the row's click handling.
 */
interface BaseItemListener {
    fun bindClick(item: ListItem, view: View)
}
