package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R

/**
 * The holder of the home clock tile ([ClockTile], layout home_tile_clock): the time, and below it
 * the agenda row with the date ([secondaryText]) and the next event ([secondary]).
 */
class ClockViewHolder(view: View) : ListItem(view) {
    val clock: TextView = view.findViewById(R.id.clock)
    val secondaryText: TextView = view.findViewById(R.id.date_text_view)
    val secondary: TextView = view.findViewById(R.id.event_text_primary)
    private val agendaContainer: View = view.findViewById(R.id.agenda_container)

    fun secondaryContainer(): View = agendaContainer

    /** The agenda row takes no space when neither the date nor the event is shown. */
    fun refresh() {
        agendaContainer.visibility =
            if (secondaryText.visibility == View.VISIBLE || secondary.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    companion object {
        fun create(parent: ViewGroup) =
            ClockViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_tile_clock, parent, false))
    }
}
