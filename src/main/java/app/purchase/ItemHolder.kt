/*
 * A row holder that exposes its item, null when it has none, and keeps the row last bound to it as
 * the launch source.
 */
package app.purchase

import android.view.View

/** The view holder of a row that shows an [Item]; the item's popup anchors on its view. */
abstract class ItemHolder(view: View) : ListItem(view) {
    abstract val item: Item?

    /** The row bound into this holder: where a launch from it starts ([Item.onLaunched]). */
    var row: LaunchSource? = null
}
