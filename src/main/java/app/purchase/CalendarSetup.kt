/*
 * Builds the calendar setup dialog through ConfirmDialog's builder lambda, picking its message by
 * whether the calendar permission is already held, and hands the finished dialog to a callback.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.weather.WeatherProvider

/**
 * The calendar onboarding's setup sheet, offered until its step (flag 2) is done: confirming asks
 * for the calendar permission where it is not granted yet, then turns the events on home on and
 * marks the step done. The built sheet is handed to [onReady], which shows it.
 */
class CalendarSetup(
    host: ServiceContainer,
    calendarManager: CalendarManager,
    @Suppress("UNUSED_PARAMETER") weatherProvider: WeatherProvider?,
    hasPermission: Boolean,
    onReady: (CalendarSetup) -> Unit,
) : ConfirmDialog(host.context, false, { builder ->
    builder.title(R.string.calendar_dialog_title)
    /**
     * With the permission the text explains the home events; without it, the text says the
     * calendar permission is required.
     */
    builder.message(
        if (hasPermission) R.string.pref_calendar_home_events_explanation
        else R.string.dialog_permission_required_calendar_appointments,
    )
    /**
     * The enable button passes the dialog itself to enableEvents, which then handles the
     * permission request and the setting.
     */
    builder.positiveButton(R.string.button_enable) { dialog, _ -> calendarManager.enableEvents(dialog) }
    builder.negativeButton(DismissListener)
}) {
    init {
        // This runs only after the ConfirmDialog constructor has returned, so the callback
        // receives a dialog that is already set up.
        onReady(this)
    }
}
