/*
 * Fills a confirm dialog builder for the no-calendars case with a title, a message and a single
 * Okay button, and sets no negative button.
 */
package app.purchase

import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.R

/** Tells that the device has no calendar to choose from; Okay closes it. */
object NoCalendarsDialog : (ConfirmDialog.DialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        builder.setTitleRes(R.string.calendar_dialog_title)
        builder.setMessageRes(R.string.calendar_dialog_no_calendars)
        builder.setPositiveButtonRes(R.string.button_okay)
    }
}
