package app.purchase

import android.Manifest
import dralalio.launcher.R
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.launch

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
    builder.message(
        if (hasPermission) R.string.pref_calendar_home_events_explanation
        else R.string.dialog_permission_required_calendar_appointments,
    )
    builder.positiveButton(R.string.button_enable) { dialog, _ ->
        dialog.launch {
            when (dialog.host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionState.GRANTED -> {
                    dialog.host.keyValueStore.setLong(2L)
                    dialog.host.calendarSettings.enable()
                    dialog.dismiss()
                }
                PermissionState.DENIED_FOREVER -> {
                    calendarManager.requestCalendarPermission()
                    dialog.dismiss()
                }
                PermissionState.DENIED_ONCE -> Unit
            }
        }
    }
    builder.negativeButton(DismissListener)
}) {
    init {
        onReady(this)
    }
}
