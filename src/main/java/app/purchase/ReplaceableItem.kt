/*
 * Binds one item into either an app row or a preview row, opens the item on a tap and its popup on
 * a long press. Icons load through the item into the holder, after the previous load is cancelled
 * and the old icon cleared. For the list's diffing, identity is the wrapped item together with
 * view type and id; content additionally compares the title. AppHolder keeps the bound item, the
 * row and the load job, so a later bind can cancel the job.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import kotlinx.coroutines.Job

/**
 * A list row that shows one [Item] (an app, a shortcut): its icon and title; a tap opens the item,
 * a long press opens its popup. The list replaces the row when the item changes.
 */
open class ReplaceableItem(
    launcher: LauncherContext,
    viewType: Int,
    val item: Item,
    stableId: Long,
    private val scrollItem: ScrollItem = item.section
) : BaseItem(launcher, viewType, stableId) {

    val launcherContext: LauncherContext get() = launcher

    fun wrapped(): Item = item

    /** Set on home rows (NotificationManager.createHsi): the row shows a dot while its app has notifications. */
    var notifications: dralalio.launcher.notification.NotificationManager? = null

    /**
     * Index 0 and type NONE by default; subclasses that sit in a section override both, and
     * getType and position follow them.
     */
    open fun getSectionIndex(): Int = 0

    open fun getSectionType(): HsiType = HsiType.NONE

    override fun getType(): HsiType = getSectionType()

    override val position: Int get() = getSectionIndex()

    override fun getScrollItem(): ScrollItem = scrollItem

    /**
     * Preview holders take the shorter path; any other holder type is left untouched.
     */
    override fun bind(holder: ListItem) {
        if (holder is PreviewHolder) return bindPreview(holder)
        if (holder !is AppHolder) return
        // The holder keeps the item and this row, so its item property reports what it currently
        // shows.
        holder.bound = item
        holder.row = this
        holder.title.text = item.title
        holder.title.visibility = if (isHideLabels()) View.GONE else View.VISIBLE
        // The previous load is cancelled and the old icon cleared first, so a recycled holder does
        // not keep showing the previous row's icon while the new one loads.
        holder.job?.cancel()
        holder.icon.setImageDrawable(null)
        item.loadImageInto(holder)
        // Shown only when a notification manager is set and reports notifications for the item's
        // key; otherwise hidden, as on rows with no manager.
        holder.dot?.visibility =
            if (notifications?.hasNotifications(item.getSettings()) == true) View.VISIBLE else View.GONE
    }

    /** The Look page's preview of a home row: the same title, label setting and icon. */
    private fun bindPreview(holder: PreviewHolder) {
        holder.titleView.text = item.title
        holder.titleView.visibility = if (isHideLabels()) View.GONE else View.VISIBLE
        // Cleared first, so the previous icon is gone before the load starts.
        holder.setIcon(null)
        item.loadImageInto(holder)
    }

    override fun onClick(holder: ListItem, v: View) {
        // Only items that can open react; a holder that is not an ItemHolder is passed on as null.
        if (item.canOpen()) item.onOpen(launcher, v, holder as? ItemHolder)
    }

    override fun onLongClick(holder: ListItem, v: View): Boolean {
        // Only ItemHolder rows open a popup; returning true marks the long press as handled.
        if (holder !is ItemHolder) return false
        logPopup(launcher.popupContainer, launcher, item, holder)
        return true
    }

    /** The same item again counts as the same row even when wrapped anew. */
    override fun isSameItem(other: BaseItem): Boolean =
        other is ReplaceableItem && other.item == item && other.viewType == viewType && other.itemId == itemId

    /**
     * A title change alone marks the row's content as changed, so the row is redrawn.
     */
    override fun isContentSame(other: BaseItem): Boolean =
        super.isContentSame(other) && other is ReplaceableItem && other.item.title == item.title

    /**
     * Adds item equality to the base check.
     */
    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is ReplaceableItem && other.item == item

    /**
     * Uses only the item, which rows that are equal always share.
     */
    override fun hashCode(): Int = item.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(${item.title})"
}

/** The row of an app or shortcut: icon and title. */
open class AppHolder(view: View) : ItemHolder(view), ImageTarget {
    val icon: ImageView = view.findViewById(R.id.icon)
    val title: TextView = view.findViewById(R.id.title)
    /** The notification dot over the icon (home rows only). */
    val dot: View? = view.findViewById(R.id.notification_dot)
    /**
     * Written by bind; the item property reads it back.
     */
    var bound: Item? = null
    /**
     * Only setJob writes it; bind cancels it before starting the next load.
     */
    var job: Job? = null
        private set

    override val item: Item? get() = bound

    override fun onLoaded(icon: Drawable?) {
        this.icon.setImageDrawable(icon)
    }

    override fun setImage(icon: Drawable?) {
        this.icon.setImageDrawable(icon)
    }

    override fun setJob(job: Job) {
        this.job = job
    }
}
