package app.purchase

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/** The view holder of a list row; the adapter binds a [BaseItem] into it. */
open class ListItem(val view: View) : RecyclerView.ViewHolder(view) {
    /** True while the bound row is pinned in place, so animations keep its holder. */
    var isPinned: Boolean = false
}

/** A row that shows one line of text. */
open class TextHolder(view: View) : ListItem(view) {
    val textView: TextView = view.findViewById(R.id.text)
}

/** A row with artwork (the media card). */
open class ArtworkHolder(view: View) : ListItem(view)
