/*
 * Reads everything from the current screen's row list on each call, so count, ids and view types
 * follow that list, and screens must report each edit through the notify wrappers after making it.
 * Holders are created per view type, get the chosen font once, and route taps to whichever row
 * they show at tap time.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.text.FontSettings

/**
 * The adapter of the launcher list: it shows the rows of the screen the [ScreenManager] has
 * attached, and forwards taps and long presses to the rows. Screens tell it about their edits
 * through [insertAt], [removeAt], [changeAt] and [partialChangeAt].
 */
class HomeAdapter(private val manager: ScreenManager) : RecyclerView.Adapter<ListItem>() {

    init {
        // Stable ids let RecyclerView match rows across changes, so every row's itemId must be
        // unique in the list; Ids and the card ids keep kinds apart in the high bits.
        setHasStableIds(true)
    }

    /** The rows shown now. */
    fun rows(): List<BaseItem> = manager.currentScreen()?.hsiList() ?: emptyList()

    fun getItem(position: Int): BaseItem = rows()[position]

    override fun getItemCount(): Int = rows().size

    override fun getItemId(position: Int): Long = rows()[position].itemId

    override fun getItemViewType(position: Int): Int = rows()[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
        val inflater = LayoutInflater.from(parent.context)
        val holder = when (viewType) {
            VIEW_TYPE_APP -> AppHolder(inflater.inflate(R.layout.home_item_app, parent, false))
            VIEW_TYPE_CLOCK -> ClockViewHolder(inflater.inflate(R.layout.home_tile_clock, parent, false))
            VIEW_TYPE_MEDIA -> ArtworkHolder(inflater.inflate(R.layout.home_tile_media, parent, false))
            VIEW_TYPE_TEXT -> TextHolder(inflater.inflate(R.layout.home_item_text, parent, false))
            // Description rows share the plain text layout and holder.
            VIEW_TYPE_DESCRIPTION -> TextHolder(inflater.inflate(R.layout.home_item_text, parent, false))
            Fingerprint.VIEW_TYPE -> CardHolder(inflater.inflate(R.layout.home_card, parent, false))
            VIEW_TYPE_SEARCH -> common.SearchViewHolder(inflater.inflate(R.layout.home_tile_search, parent, false))
            VIEW_TYPE_WIDGET -> dralalio.launcher.widget.WidgetHolder.ViewHolder(inflater.inflate(R.layout.home_tile_widget, parent, false))
            VIEW_TYPE_MUSIC_SUGGESTION -> IconViewHolder(inflater.inflate(R.layout.home_item_music_suggestion, parent, false))
            dralalio.launcher.widget.WidgetPreviewHolder.VIEW_TYPE -> dralalio.launcher.widget.WidgetPreviewHolder(inflater.inflate(R.layout.widget_preview_tile, parent, false))
            dralalio.launcher.icon.CustomIconItem.TYPE -> PreviewHolder(LauncherApplication.obtainAppComponent(parent.context), null, inflater.inflate(R.layout.custom_icon_tile, parent, false), true)
            else -> ListItem(View(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            })
        }
        // The rows' texts are drawn in the font chosen in settings (Look, Font).
        applyFont(holder.itemView, LauncherApplication.obtainAppComponent(parent.context).textManager)
        // Listeners look the row up when tapped rather than capturing it, so a reused holder
        // reaches the row it shows now.
        holder.itemView.setOnClickListener { v -> rowAt(holder)?.onClick(holder, v) }
        holder.itemView.setOnLongClickListener { v -> rowAt(holder)?.onLongClick(holder, v) ?: false }
        if (holder is CardHolder) {
            // A child's click does not reach the item view's listener, so the close button gets
            // its own; Fingerprint tells it apart by its id.
            holder.close.setOnClickListener { v -> rowAt(holder)?.onClick(holder, v) }
        }
        if (holder is ArtworkHolder) {
            // Clickable children are wired the same way, passing the tapped child as v.
            for (child in holder.clickableViews()) {
                child.setOnClickListener { v -> rowAt(holder)?.onClick(holder, v) }
            }
        }
        if (holder is ClockViewHolder) {
            for (child in holder.clickableViews()) {
                child.setOnClickListener { v -> rowAt(holder)?.onClick(holder, v) }
                child.setOnLongClickListener { v -> rowAt(holder)?.onLongClick(holder, v) ?: false }
            }
        }
        return holder
    }

    private fun applyFont(view: View, fonts: FontSettings) {
        // Walks the whole view tree once, at holder creation; later binds do not reapply the font.
        if (view is TextView) view.typeface = fonts.resolveTypeface(view.typeface)
        else if (view is ViewGroup) for (i in 0 until view.childCount) applyFont(view.getChildAt(i), fonts)
    }

    private fun rowAt(holder: ListItem): BaseItem? {
        val position = holder.bindingAdapterPosition
        // Null for an unbound holder or a position past the current count, e.g. position 5 with 5
        // rows.
        return if (position == RecyclerView.NO_POSITION || position >= itemCount) null else getItem(position)
    }

    override fun onBindViewHolder(holder: ListItem, position: Int) {
        getItem(position).bind(holder)
    }

    override fun onBindViewHolder(holder: ListItem, position: Int, payloads: MutableList<Any>) {
        // Payloads are ignored: a partial change rebinds the whole row.
        onBindViewHolder(holder, position)
    }

    override fun onViewRecycled(holder: ListItem) {
        // Nothing is called when the holder no longer maps to a row.
        rowAt(holder)?.onViewRecycled(holder, holder.itemView)
    }

    /**
     * These only notify; the screen's list must already hold the change, since counts are read
     * from it.
     */
    fun insertAt(position: Int) = notifyItemInserted(position)

    fun removeAt(position: Int) = notifyItemRemoved(position)

    fun changeAt(position: Int) = notifyItemChanged(position)

    fun partialChangeAt(position: Int, payload: Any) = notifyItemChanged(position, payload)

    /** The position of the row that shows [item], or -1 when no row does. */
    fun indexOf(item: Item): Int = rows().indexOfFirst { it is ReplaceableItem && it.item == item }

    companion object {
        /**
         * View type numbers must be distinct across this adapter, including Fingerprint.VIEW_TYPE
         * 6 and the widget and icon types it names.
         */
        const val VIEW_TYPE_APP = 0
        const val VIEW_TYPE_SPACER = 1
        const val VIEW_TYPE_CLOCK = 2
        /** The media card ([MediaHsi]). */
        const val VIEW_TYPE_MEDIA = 3
        const val VIEW_TYPE_TEXT = 8
        /** A picker's description row ([CategoryDescriptionItem]). */
        const val VIEW_TYPE_DESCRIPTION = 14
        const val VIEW_TYPE_SEARCH = 22
        const val VIEW_TYPE_WIDGET = 23
        /** A media app suggested while a headset or Bluetooth audio is connected ([MusicSuggestionItem]). */
        const val VIEW_TYPE_MUSIC_SUGGESTION = 25
    }
}
