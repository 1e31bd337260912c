/*
 * Holds the clock row's views and keeps them current. follow registers the holder with a
 * ClockWidget, whose ticks rewrite the clock and date texts only while they are visible, and
 * refresh hides the agenda container when both of its texts are hidden.
 */
package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R

/**
 * The clock row: the time, and under it the date with the next event (the agenda). The row's height
 * (ClockTile's, a SpacerItem's) sizes its spacer, so the texts keep their own height over it.
 */
class ClockViewHolder(view: View) : ListItem(view, view.findViewById(R.id.spacer)), ClockWidget.TimeListener {
    val clock: TextView = view.findViewById(R.id.clock)
    val secondaryText: TextView = view.findViewById(R.id.secondary_text_view)
    val secondary: TextView = view.findViewById(R.id.event_text_secondary)
    private val agenda: View = view.findViewById(R.id.agenda_container)

    fun secondaryContainer(): View = agenda

    fun clickableViews(): List<View> = listOf(clock, agenda)

    /** Hides the agenda when neither the date nor an event shows. */
    fun refresh() {
        // Callers must call this after changing the visibility of either text, since nothing else
        // updates the container.
        agenda.visibility = if (secondaryText.visibility == View.VISIBLE || secondary.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private var model: ClockWidget? = null

    /** The shown time and date follow the ticks of [model] (its time, zone and 12/24 h changes). */
    fun follow(model: ClockWidget) {
        // The model is stored before registering, so a tick that arrives during addListener
        // already finds it.
        this.model = model
        model.addListener(this)
    }

    override fun onTick(millis: Long) {
        // Ticks that arrive before follow are ignored.
        val model = model ?: return
        // A hidden text keeps its old value until the first tick after it is shown again.
        if (clock.visibility == View.VISIBLE) clock.text = model.currentText
        if (secondaryText.visibility == View.VISIBLE) secondaryText.text = model.dateText
    }
}
