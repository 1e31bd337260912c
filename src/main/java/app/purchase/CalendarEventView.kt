/*
 * Binds an event item's title, optional details line, click action and colour tint onto one row's
 * views, which it looks up once when constructed.
 */
package app.purchase

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import dralalio.launcher.R

/**
 * One event row (calendar_tile_event): the title, the time and details line and the event's colour
 * dot. The agenda's rows and the calendar onboarding's preview bind their events with it.
 */
class CalendarEventView(private val itemView: View) {

    /**
     * The lookups run once per holder, so bind only sets values and never searches the row again.
     */
    private val headerView = itemView.findViewById<TextView>(R.id.header_text_view)
    private val contentView = itemView.findViewById<TextView>(R.id.content_text_view)
    private val iconView = itemView.findViewById<ImageView>(R.id.icon_image_view)

    fun bind(item: CalendarAdapter.EventItem) {
        headerView.text = item.title
        val details = item.details
        // Both branches set visibility, because a reused row may still hold the previous event's
        // state and would otherwise keep its details line shown or hidden.
        if (!details.isNullOrEmpty()) {
            contentView.visibility = View.VISIBLE
            contentView.text = details
        } else {
            contentView.visibility = View.GONE
        }
        // The listener is set again on every bind, so it always calls the event of the item
        // currently bound.
        itemView.setOnClickListener { v ->
            item.onEventClick(itemView.context, v)
        }
        // A color of 0 means the event has no color of its own, so the accent color is used
        // instead.
        with(item.color) {
            // Events without a color use the accent color
            val tintColor = if (this == 0) {
                ContextCompat.getColor(itemView.context, R.color.niagara_mid_blue)
            } else this
            // A single-colour tint list tints the dot the same in every view state, whether
            // pressed, focused or neither.
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(tintColor))
        }
    }
}
