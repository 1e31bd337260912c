/*
 * Writes two texts into the dialog's preview view. Both are taken from the navigator's clock
 * widget, so they match how the home formats date and time.
 */
package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSheetDialog
import java.util.Calendar

/**
 * Fills the calendar-events dialog's preview of the home at-a-glance: today's date as the home
 * shows it, and under it a sample evening event, the way an upcoming event appears there.
 */
internal class PreviewContentAction(
        @Suppress("UNUSED_PARAMETER") action: EventsPreviewDialogAction
) : (View, SimpleSheetDialog) -> Unit {
    override fun invoke(view: View, dialog: SimpleSheetDialog) {
        val clock = dialog.navigator.clockWidget
        // The date line shows the clock widget's own date text.
        view.findViewById<TextView>(R.id.secondary_text_view).text = clock.dateText
        // The sample event starts at 22:30 today, like the calendar onboarding's preview.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 22)
            set(Calendar.MINUTE, 30)
        }
        // Joins the sample title and the formatted start time through the concatenation_space
        // string. Only hour and minute are set, so the date stays today and seconds carry over
        // from now; for example, the start falls at 22:30 on the current day.
        view.findViewById<TextView>(R.id.event_text_secondary).text = view.context.getString(
                R.string.concatenation_space,
                view.context.getString(R.string.calendar_preview_event_movie_night),
                clock.formatTimeMillis(start.timeInMillis))
    }
}
