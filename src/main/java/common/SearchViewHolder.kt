/*
 * A view holder for search rows that reuses AppHolder's title and icon views under new names and
 * adds the hint line.
 */
package common

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.purchase.AppHolder
import dralalio.launcher.R

/**
 * The row of a search result (layout home_tile_search): the icon and title of an app, with a hint
 * line under the title; the market row shows its message in the title's place.
 */
class SearchViewHolder(view: View) : AppHolder(view) {
    /**
     * Looked up once at construction, so the layout must contain secondary_text_view.
     */
    val hintView: TextView = view.findViewById(R.id.secondary_text_view)
    val messageView: TextView get() = title
    val iconView: ImageView get() = icon
}
