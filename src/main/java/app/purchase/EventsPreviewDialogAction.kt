/*
 * Builds the calendar home-events preview dialog with a title, a two-part message, preview
 * content, and buttons that change the host's agenda event count and calendar filter.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog

internal class EventsPreviewDialogAction(
        private val host: CalendarManager,
        private val showButton: Boolean,
        private val enabled: Boolean
) : (ConfirmDialog.DialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        builder.setTitleRes(R.string.pref_calendar_home_events)
        builder.setMessage(host.context.getString(R.string.concatenation_space,
                host.context.getString(R.string.pref_calendar_home_events_explanation),
                host.context.getString(R.string.pref_calendar_agenda_launch_tip_long)))
        builder.setSummary()
        builder.setContentLayout(R.layout.dialog_content_at_a_glance_preview, PreviewContentAction(this))
        if (showButton) {
            builder.setPositiveButton(if (enabled) R.string.button_keep_enabled else R.string.button_enable) {
                this@EventsPreviewDialogAction.host.setAgendaEventCount(if (enabled) 0 else 3)
            }
        } else {
            // Without the positive button, the neutral text shows the host's calendar filter ids.
            builder.setNeutralText(host.settings.getCalendarFilterIds())
        }
        // The negative action always sets the agenda event count to 0, and when the feature was
        // enabled it first clears the calendar filter ids.
        builder.setNegativeButton(if (enabled) R.string.button_disable else R.string.button_keep_disabled) {
            if (enabled) {
                this@EventsPreviewDialogAction.host.setCalendarFilterIds(setOf<String>())
            }
            this@EventsPreviewDialogAction.host.setAgendaEventCount(0)
        }
    }
}
