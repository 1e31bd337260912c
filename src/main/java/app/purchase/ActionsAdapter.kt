/*
 * Feeds the quick-actions list from three sources: the fixed shortcut rows given at construction,
 * notification rows set or added later, and the options row that setupAppActions adds. Every
 * change goes through update, which merges them, substitutes the empty card when there is neither
 * a notification nor a shortcut, sorts the result and refreshes the whole list. Holders get their
 * listeners once and look up their row at tap time.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * The rows of the quick-actions popup: the app's active notifications, its shortcuts, then the
 * app's own actions (its options).
 */
class ActionsAdapter(
    private val host: LauncherContext,
    private val actions: List<ActionListItem>,
) : RecyclerView.Adapter<ActionsAdapter.ListItem>() {

    open class ListItem(view: View) : RecyclerView.ViewHolder(view)

    /** A row with an icon and a title: a shortcut or an app action. */
    class IconTextHolder(view: View) : ListItem(view) {
        val iconView: ImageView = view.findViewById(R.id.icon_image_view)
        val titleView: TextView = view.findViewById(R.id.header_text_view)
    }

    /** The row of a notification: its icon, title and text. */
    class Dialog(view: View) : ListItem(view) {
        val iconView: ImageView = view.findViewById(R.id.icon_image_view)
        val titleView: TextView = view.findViewById(R.id.header_text_view)
        val textView: TextView = view.findViewById(R.id.content_text_view)
        /** The notification's own reply action: a tap moves the reply box to this notification. */
        val replyActionView: TextView = view.findViewById(R.id.action_1_text)
    }

    /** The empty state: a caption in the notifications' place. */
    class EmptyStateItem(view: View) : ListItem(view) {
        private val caption: TextView = view.findViewById(R.id.content_text_view)
        fun captionView(): TextView = caption
    }

    /** Opens the details popup (rename, hide, favorites, uninstall...) of the popup's app. */
    private inner class AppOptionsItem : ActionListItem(host, VIEW_TYPE_ICON_TEXT, ItemCategory.appAction.itemType()) {
        override val index: Int get() = 0
        override val type: EmptyStateType get() = EmptyStateType.APP_ACTION

        override fun bindViewHolder(holder: ListItem) {
            holder as IconTextHolder
            holder.titleView.setText(R.string.actions_app_options)
            holder.iconView.setImageResource(R.drawable.ic_info_24dp)
        }

        override fun onItemClick(holder: ListItem, view: View) {
            // Without an active dialog there is no mode to open the details with, so the tap is
            // ignored.
            val dialog = host.actionsManager.getActiveDialog() ?: return
            DetailsDialogModel.show(host, view, dialog.mode)
        }
    }

    private val appActions = ArrayList<ActionListItem>()
    private var notifications: List<ActionListItem> = emptyList()
    /**
     * Until the first update, the rows are the shortcuts alone, unsorted.
     */
    private var rows: List<ActionListItem> = actions
    /**
     * Created on first use only, when update first finds the list empty.
     */
    private val emptyCard by lazy { NotificationsEmptyCard(host) }
    private var recyclerView: RecyclerView? = null

    fun setupAppActions() {
        // Each call appends another options row.
        appActions.add(AppOptionsItem())
        update()
    }

    fun setItems(entries: List<ActionListItem>) {
        notifications = entries
        update()
    }

    /** Adds a notification row, in place of the row of the same notification. */
    fun add(entry: ActionListItem) {
        // The old row of the same notification is dropped and the new one appended; update then
        // sorts it into place by type and index.
        notifications = notifications.filterNot { it.isSameItem(entry) } + entry
        update()
    }

    /** True when the popup has nothing to show but notifications. */
    fun isEmptyAllowed(): Boolean = actions.isEmpty() && appActions.isEmpty()

    /**
     * Returns null for a position outside the current rows.
     */
    fun getItem(position: Int): ActionListItem? = rows.getOrNull(position)

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    private fun update() {
        // With no notification and no shortcut, the empty card stands in the notifications' place.
        val shown = if (notifications.isEmpty() && actions.isEmpty()) listOf(emptyCard) else notifications
        // Rows sort by kind, then by index: a notification with index 2 comes before a shortcut
        // with index 0.
        rows = (shown + actions + appActions).sortedWith(compareBy({ it.type.ordinal }, { it.index }))
        // The whole list is rebound, since no per-row differences are computed.
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
        val inflater = LayoutInflater.from(parent.context)
        // An unknown view type falls back to the icon-and-title layout.
        val holder = when (viewType) {
            VIEW_TYPE_NOTIFICATION -> Dialog(inflater.inflate(R.layout.actions_tile_notification, parent, false))
            VIEW_TYPE_EMPTY_STATE -> EmptyStateItem(inflater.inflate(R.layout.actions_tile_empty_state, parent, false))
            else -> IconTextHolder(inflater.inflate(R.layout.details_tile_default, parent, false))
        }
        // The row is looked up at tap time, because a holder is reused for other rows after
        // rebinding.
        holder.itemView.setOnClickListener { v -> rowAt(holder)?.onItemClick(holder, v) }
        holder.itemView.setOnLongClickListener { v -> rowAt(holder)?.onItemLongClick(holder, v) ?: false }
        if (holder is Dialog) {
            // Passes the notification's own position and NO_POSITION as the target.
            holder.replyActionView.setOnClickListener { rowAt(holder)?.onItemMoved(holder.bindingAdapterPosition, RecyclerView.NO_POSITION) }
        }
        return holder
    }

    private fun rowAt(holder: ListItem): ActionListItem? {
        val position = holder.bindingAdapterPosition
        // After an update shrinks the list, a holder may still report a stale position, so
        // positions past the end also give null.
        return if (position == RecyclerView.NO_POSITION || position >= rows.size) null else rows[position]
    }

    override fun onBindViewHolder(holder: ListItem, position: Int) {
        rows[position].bind(holder)
    }

    companion object {
        /**
         * Each view type has to be distinct, as onCreateViewHolder picks the layout by it.
         */
        const val VIEW_TYPE_ICON_TEXT = 1
        const val VIEW_TYPE_NOTIFICATION = 5
        const val VIEW_TYPE_EMPTY_STATE = 13
    }
}
