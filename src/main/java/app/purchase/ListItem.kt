/*
 * View holders for list rows: a base holder with the part a spacer sizes and a pin flag, a
 * one-line text row, and a media row with artwork. The media row tracks at most one pending
 * artwork load, and either setting artwork directly or starting a new load cancels the load left
 * from an earlier bind.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import kotlinx.coroutines.Job

/**
 * The view holder of a list row; the adapter binds a [BaseItem] into it. [view] is the part a spacer row
 * sizes (SpacerItem): the whole row unless the holder names one of its views.
 */
open class ListItem(row: View, val view: View = row) : RecyclerView.ViewHolder(row) {
    /** True while the bound row is pinned in place, so animations keep its holder. */
    var isPinned: Boolean = false
}

/** A row that shows one line of text. */
open class TextHolder(view: View) : ListItem(view) {
    val textView: TextView = view.findViewById(R.id.text)
}

/**
 * A row with artwork (the media card): the artwork, title and subtitle, and the play/pause button
 * ([artworkView]) between the skip buttons.
 */
open class ArtworkHolder(view: View) : ListItem(view) {
    val title: TextView = view.findViewById(R.id.title)
    val subtitle: TextView = view.findViewById(R.id.text)
    val artworkView: ImageView = view.findViewById(R.id.action_play)
    private val image: ImageView = view.findViewById(R.id.image)
    private var artworkJob: Job? = null

    fun playIcon(): Drawable? = view.context.getDrawable(R.drawable.ic_play_24dp)

    fun pauseIcon(): Drawable? = view.context.getDrawable(R.drawable.ic_pause_24dp)

    /** The buttons the adapter forwards taps of to the row. */
    fun clickableViews(): List<View> =
        listOf(artworkView, view.findViewById(R.id.action_skip_prev), view.findViewById(R.id.action_skip_next))

    /** Shows artwork at once; a load still running for an earlier bind is cancelled. */
    fun setArtwork(artwork: Drawable) {
        // The earlier load is cancelled and forgotten, since the artwork set here replaces its
        // result.
        artworkJob?.cancel()
        artworkJob = null
        image.setImageDrawable(artwork)
    }

    /** The load whose result [replaceArtwork] will show; a rebind cancels it. */
    fun setArtworkJob(job: Job) {
        artworkJob?.cancel()
        // Only one load is tracked; the previous one is cancelled before the new one is kept.
        artworkJob = job
    }

    /** Shows artwork that a load of [setArtworkJob] delivered. */
    fun replaceArtwork(artwork: Drawable) {
        // The finished load is only forgotten, not cancelled, since it has already delivered its
        // artwork.
        artworkJob = null
        image.setImageDrawable(artwork)
    }
}
