/*
 * Implements the dialog builder lambda for the calendar filter. It turns the calendars into
 * checkboxes and pre-checks the given ids. It then saves the complement of the final selection, so
 * the stored filter lists the hidden calendars.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

/**
 * Fills the calendar picker: one checkbox per calendar, with the calendars that are not filtered
 * out checked. When the sheet closes, the calendars left unchecked become the filter.
 */
internal class SelectionDialogCallback(
    private val source: CalendarManager,
    private val calendars: List<CalendarManager.EventSource>,
    private val selectedCalendarIds: List<Long>,
    private val calendarIds: List<Long>,
) : (SelectionDialog<Long>.Builder) -> Unit {
    override fun invoke(builder: SelectionDialog<Long>.Builder) {
        builder.setTitleRes(R.string.calendar_dialog_show_appointments)
        for (calendar in calendars) {
            builder.addCheckbox(calendar.id, title = calendar.name.orEmpty(), desc = calendar.accountName)
        }
        // Pre-checks these ids, which are the calendars currently shown.
        builder.addItems(selectedCalendarIds)
        // The filter is every calendar id minus the checked ones. For example, ids [1, 2, 3] with
        // [1, 3] checked saves [2]. minus drops every copy of a checked id.
        builder.onSelectionComplete { selected ->
            source.saveCalendarFilter(calendarIds - selected.toSet())
        }
    }
}
