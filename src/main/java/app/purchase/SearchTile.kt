/*
 * List holder for the search tile. It inflates its layout against the parent group without
 * attaching it, and keeps a reference to the secondary text view, looked up once at construction.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

class SearchTile(
        launcher: LauncherContext,
        presenter: ItemPresenter,
        group: ViewGroup,
        movable: Boolean
    ) : ListItemHolder(launcher, presenter, LayoutInflater.from(group.context).inflate(R.layout.home_tile_search, group, false), movable = movable) {

    val secondaryTextView: TextView =
        itemView.findViewById(R.id.secondary_text_view)

}
