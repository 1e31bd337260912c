/*
 * Reads calendar event instances from the Android calendar provider for the launcher's home
 * agenda, and runs the permission, calendar-filter and onboarding dialogs around that data. Every
 * event query first goes through buildSelection, which adds a NOT IN clause for the calendar ids
 * stored as a comma-separated preference. queryInstances then puts the begin and end millis into
 * an Instances URI, and queryCursor runs the query and hands the cursor to a reader holding the
 * result list. The filter dialog loads calendars on the IO dispatcher only after READ_CALENDAR is
 * granted, and marks as selected each calendar that is not in the stored filter. Onboarding
 * branches on key-value store flags 1L and 2L, and the boolean events-enabled preference switches
 * home events on or off.
 */
package app.purchase

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.weather.WeatherProvider
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarManager(
    private val host: ServiceContainer,
) : PurchaseManager.PurchaseListener,
    ModelObserver {

    val context: Context = host.context

    /** The stored calendar filter, as the events dialog shows it. */
    val settings = CalendarFilterSettings(host.prefs)

    init {
        // Registering in init means the instance listens from construction on, with initialSync
        // passed as true.
        host.storage.addListener(this, initialSync = true)
    }

    /**
     * Returns the instances that are not declined, from the current moment up to the end bound,
     * sorted by begin time and then event id.
     */
    fun getEventsForDays(days: Int): List<CalendarManagerEvent> {
        // Calculate boundaries
        val calendar = Calendar.getInstance()
        val startMillis = calendar.timeInMillis
        // The calendar moves days ahead first, then startOfDay adjusts it in place; the end is one
        // millisecond before that instant, so the instant itself is excluded. For example, days =
        // 1 at 15:00 moves to 15:00 tomorrow before startOfDay runs.
        calendar.add(Calendar.DAY_OF_MONTH, days)
        LauncherUtils.startOfDay(calendar)
        val endMillis = calendar.timeInMillis - 1L

        return loadEvents(
            startMillis,
            endMillis,
            buildSelection("selfAttendeeStatus != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}"),
        )
    }

    /**
     * Uses the narrower INSTANCE_PROJECTION with the same declined-and-filter selection, ordered
     * by SORT_ORDER_TEMPLATE relative to startMillis's day.
     */
    fun getEventsInRange(startMillis: Long, endMillis: Long): List<BaseItemInfo> {
        return queryEvents(
            startMillis,
            endMillis,
            buildSelection("selfAttendeeStatus != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}"),
        )
    }

    /**
     * Loads calendars only after a grant and reads the provider off the main thread.
     * DENIED_FOREVER shows the permission-denied dialog, and DENIED_ONCE does nothing.
     */
    fun showCalendarFilterSelection() {
        host.launch {
            when (host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionState.GRANTED -> {
                    val calendarSelectorList = withContext(Dispatchers.IO) { loadCalendars() }
                    showEventsDialog(calendarSelectorList)
                }

                PermissionState.DENIED_FOREVER -> requestCalendarPermission()

                PermissionState.DENIED_ONCE -> Unit
            }
        }
    }

    /**
     * Builds two sample entries for the onboarding preview: an all-day entry for today and a timed
     * entry from 22:30 to midnight. Both are dated by today's Julian day.
     */
    private fun buildPreviewEvents(): List<LauncherItemEntry> {
        val context = host.context
        val calendar = Calendar.getInstance()
        val todayJulianDay = LauncherUtils.toJulianDay(calendar)
        val todayMillis = calendar.timeInMillis
        val textColor = host.dbUpdater.textColor
        calendar.apply { set(Calendar.HOUR_OF_DAY, 22); set(Calendar.MINUTE, 30) }
        val event1Start = calendar.timeInMillis
        // A lenient Calendar rolls HOUR_OF_DAY 24 over to 00:00 of the next day, so the second
        // entry lasts 90 minutes. Seconds and milliseconds keep their current values.
        calendar.apply { set(Calendar.HOUR_OF_DAY, 24); set(Calendar.MINUTE, 0) }
        val event1End = calendar.timeInMillis

        return listOf(
            LauncherItemEntry(
                id = 0,
                title = context.getString(R.string.calendar_preview_event_birthday),
                dateStart = todayMillis,
                dateEnd = todayMillis,
                julianDayStart = todayJulianDay,
                julianDayEnd = todayJulianDay,
                isAllDay = true,
                location = "",
                color = ContextCompat.getColor(context, R.color.niagara_light_blue),
                textColor = textColor,
            ),
            LauncherItemEntry(
                id = 1,
                title = context.getString(R.string.calendar_preview_event_movie_night),
                dateStart = event1Start,
                dateEnd = event1End,
                julianDayStart = todayJulianDay,
                julianDayEnd = todayJulianDay,
                isAllDay = false,
                location = "",
                color = ContextCompat.getColor(context, R.color.niagara_mid_blue),
                textColor = textColor,
            ),
        )
    }

    /**
     * Example: selection "A" with stored filter [3, 7] gives "A AND calendar_id NOT IN (3,7)". An
     * empty filter returns the selection unchanged, and a null or empty selection with a filter
     * gives only the NOT IN clause.
     */
    private fun buildSelection(selection: String?): String? {
        val filterIds = getCalendarFilterIds()
        if (filterIds.isEmpty()) {
            return selection
        }

        val stringBuilder = StringBuilder()
        if (selection?.isNotEmpty() == true) {
            stringBuilder.append(selection).append(" AND ")
        }
        stringBuilder.append(CalendarContract.Instances.CALENDAR_ID)
            .append(" NOT IN (")
        filterIds.forEachIndexed { index, calendarId ->
            if (index != 0) stringBuilder.append(",")
            stringBuilder.append(calendarId)
        }
        stringBuilder.append(")")
        return stringBuilder.toString()
    }

    /**
     * The list is passed to EventCursorReader and returned only after queryInstances returns and
     * the cursor is closed. A failed query leaves the list empty.
     */
    private fun loadEvents(
        dateStart: Long,
        dateEnd: Long,
        selection: String?,
    ): List<CalendarManagerEvent> {
        val events = mutableListOf<CalendarManagerEvent>()
        val selectedTextColor = host.dbUpdater.textColor
        queryInstances(
            dateStart,
            dateEnd,
            EVENT_PROJECTION,
            selection,
            "${CalendarContract.Instances.BEGIN} ASC, ${CalendarContract.Instances.EVENT_ID} ASC",
            EventCursorReader(selectedTextColor, events),
        )
        return events
    }

    private fun queryEvents(dateStart: Long, dateEnd: Long, selection: String?): List<BaseItemInfo> {
        val events = ArrayList<BaseItemInfo>()
        val selectedTextColor = host.dbUpdater.textColor
        // "Today" here is the day of dateStart, not the current date, so the priority sort follows
        // the queried range.
        val today = Calendar.getInstance().apply { timeInMillis = dateStart }
        val todayJulianDay = LauncherUtils.toJulianDay(today)
        // Locale.ROOT keeps the formatted day numbers in ASCII digits, because the text goes into
        // SQL.
        val sortOrder = String.format(
            Locale.ROOT,
            SORT_ORDER_TEMPLATE,
            todayJulianDay,
            todayJulianDay,
        )

        queryInstances(
            dateStart,
            dateEnd,
            INSTANCE_PROJECTION,
            selection,
            sortOrder,
            EventCursorReader(selectedTextColor, events),
        )
        return events
    }

    /**
     * Shows NoCalendarsDialog and stops when no calendars are readable. Otherwise it opens the
     * selection dialog with every calendar id, and preselects the ids that are not filtered out.
     */
    private fun showEventsDialog(calendars: List<EventSource>) {
        if (calendars.isEmpty()) {
            host.dialogManager.showDialog(builder = NoCalendarsDialog)
            return
        }

        val calendarIds = calendars.map { it.id }

        // Calendars that are not filtered out are the selected ones
        val selectedCalendarIds = calendarIds - getCalendarFilterIds()

        // The cast requires host to be a LauncherContext; any other ServiceContainer throws
        // ClassCastException here.
        val selectionDialog = SelectionDialog(
            host as LauncherContext,
            SelectionDialogCallback(
                source = this,
                calendars = calendars,
                selectedCalendarIds = selectedCalendarIds,
                calendarIds = calendarIds,
            ),
        )

        // replaceDialog is used, not showDialog, so this selection dialog takes the place of the
        // one currently shown.
        host.dialogManager.replaceDialog(selectionDialog)
    }

    /**
     * Writes the same key that setCalendarFilterIds writes. An empty list stores "", which
     * getCalendarFilterIds reads back as no filter.
     */
    fun saveCalendarFilter(selectedIds: List<Long>) {
        val filterString = selectedIds.joinToString(",")
        host.prefs.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", filterString).apply()
    }

    /**
     * Any entry that does not parse, such as "3,x" or the empty piece in "3,,7", makes the whole
     * filter read as empty, so no calendar is excluded.
     */
    private fun getCalendarFilterIds(): List<Long> {
        val calendarIds = host.prefs.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", "")
        if (calendarIds.isNullOrEmpty()) {
            return emptyList()
        }

        return try {
            calendarIds.split(",").map { it.toLong() }
        } catch (e: NumberFormatException) {
            emptyList()
        }
    }

    /**
     * A SecurityException, for example after READ_CALENDAR is revoked, becomes a null cursor. A
     * null from query is handled the same way: the callback never runs and callers return their
     * empty lists.
     */
    private fun queryCursor(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        sortOrder: String?,
        callback: (Cursor) -> Unit,
    ) {
        val contentResolver = context.contentResolver
        val cursor = try {
            contentResolver.query(uri, projection, selection, null, sortOrder)
        } catch (e: SecurityException) {
            null
        }

        // use closes the cursor after the callback, even if the callback throws.
        cursor?.use(callback)
    }

    private fun queryInstances(
        dateStart: Long,
        dateEnd: Long,
        projection: Array<String>?,
        selection: String?,
        sortOrder: String?,
        callback: (Cursor) -> Unit,
    ) {
        val uriWithDateRange = buildInstancesUri(CalendarContract.Instances.CONTENT_URI, dateStart, dateEnd)
        queryCursor(uriWithDateRange, projection, selection, sortOrder, callback)
    }

    /**
     * The Instances URI needs the range as two path segments, begin millis followed by end millis,
     * which appendId adds in that order.
     */
    private fun buildInstancesUri(uri: Uri, start: Long, end: Long): Uri {
        val builder = uri.buildUpon()
        ContentUris.appendId(builder, start)
        ContentUris.appendId(builder, end)
        return builder.build()
    }

    /**
     * No selection is applied, so every calendar the provider exposes is listed, ordered by
     * account, then display name, then id.
     */
    private fun loadCalendars(): List<EventSource> {
        val calendars = ArrayList<EventSource>()

        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .build()

        queryCursor(
            uri,
            CALENDAR_PROJECTION,
            null,
            "${CalendarContract.Calendars.ACCOUNT_NAME} ASC, ${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} ASC, ${CalendarContract.Calendars._ID} ASC",
            CalendarsReader(calendars),
        )

        return calendars
    }

    /**
     * Answers only for PRO_ONBOARDING_CALENDAR; require throws IllegalArgumentException for any
     * other feature.
     */
    override fun supports(feature: BillingFlag): Boolean {
        require(feature == BillingFlag.PRO_ONBOARDING_CALENDAR)

        return host.keyValueStore.isFlagSet(1L)
    }

    /**
     * Like supports, accepts only PRO_ONBOARDING_CALENDAR. The card's positive button opens the
     * events settings dialog.
     */
    override fun createOnboardingCard(handle: CardViewModel.DialogHandle): CardViewModel {
        require(handle.loadStarted.featureId == BillingFlag.PRO_ONBOARDING_CALENDAR)

        return CardViewModel(
            dialogHandle = handle,
            messageRes = R.string.pref_calendar_home_events_explanation,
            positiveTextRes = R.string.button_more,
            iconRes = R.drawable.ic_event_24dp,
            onPositiveClicked = { _, _ ->
                openEventsSettings()
            },
        )
    }

    /**
     * Ignores the given state and checks only flag 1L before showing the onboarding dialog for
     * this feature.
     */
    override fun onProStatusChanged(state: PurchaseManager.PurchaseFlags) {
        if (host.keyValueStore.isFlagSet(1L)) {
            host.dialogListeners.showDialog(BillingFlag.PRO_ONBOARDING_CALENDAR, this)
        }
    }

    fun showOnboardingIfNeeded(weatherProvider: WeatherProvider?) {
        val hasPermission = host.permissionManager.hasCalendarPermission()
        // CalendarSetup is used only while flag 2L is unset and either the permission is held or a
        // weather provider exists. In every other case the plain onboarding dialog is shown.
        if (!host.keyValueStore.isFlagSet(2L) &&
            (hasPermission || weatherProvider != null)
        ) {
            CalendarSetup(
                host,
                this,
                weatherProvider,
                hasPermission,
            ) { dialog: CalendarSetup ->
                host.commands.showDialog(dialog)
            }
        } else {
            showOnboardingDialog()
        }
    }

    private fun showOnboardingDialog() {
        // The dialog's custom view shows the two preview entries from buildPreviewEvents, bound
        // through CalendarEventView.
        host.commands.showDetachedDialog(false) {
            title(R.string.calendar_dialog_title)
            message(R.string.pref_calendar_agenda_launch_tip_short)
            customView(
                viewRes = R.layout.calendar_dialog_content_agenda_preview,
                bindHost = { dialog, root: View ->
                    val previewEvents = buildPreviewEvents()
                    val event1 = root.findViewById<View>(R.id.event_1)
                    val event2 = root.findViewById<View>(R.id.event_2)

                    CalendarEventView(event1).bind(
                        CalendarAdapter.EventItem(host, previewEvents[0]),
                    )
                    CalendarEventView(event2).bind(
                        CalendarAdapter.EventItem(host, previewEvents[1]),
                    )

                    event1.alpha = 0f
                    event2.alpha = 0f

                    // Fade the preview events in
                    dialog.launch {
                        // The views start at alpha 0 just above, so these calls fade them in once
                        // the dialog's coroutine runs.
                        event1.animate().alpha(1f)
                        event2.animate().alpha(1f)
                    }
                },
            )
            // Confirming hands the dialog to enableEvents, which dismisses it only after a grant
            // or a permanent denial.
            positiveButton(R.string.button_okay) { dialog, _ -> enableEvents(dialog) }
            negativeButton(DismissListener)
        }
    }

    /** The onboarding dialogs' confirm: asks for the calendar permission, then turns the events on home on. */
    fun enableEvents(dialog: SimpleSheetDialog) {
        dialog.launch {
            when (dialog.host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionState.GRANTED -> {
                    // Flag 2L is set only on a grant, so later showOnboardingIfNeeded calls stop
                    // taking the CalendarSetup branch.
                    dialog.host.keyValueStore.setLong(2L)
                    dialog.host.calendarSettings.enable()
                    dialog.dismiss()
                }

                PermissionState.DENIED_FOREVER -> {
                    requestCalendarPermission()
                    dialog.dismiss()
                }

                // A one-time denial leaves the dialog open so the user can confirm again.
                PermissionState.DENIED_ONCE -> Unit
            }
        }
    }

    fun createViewIntent(date: Long = Calendar.getInstance().timeInMillis): Intent {
        val builder = CalendarContract.CONTENT_URI.buildUpon()
            .appendPath("time")
        ContentUris.appendId(builder, date)
        return Intent(Intent.ACTION_VIEW).setData(builder.build())
    }

    fun requestCalendarPermission() {
        host.permissionManager.showPermissionDeniedDialog(
            host,
            Manifest.permission.READ_CALENDAR,
            R.string.dialog_permission_required_calendar_appointments,
        )
    }

    fun openEventsSettings() {
        // The current enabled state and the pending-retry status are read before the dialog opens
        // and are passed in with it.
        val enabledBefore = host.prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        val hasPendingRetry = host.storage.proStatus.hasPendingRetry()
        host.dialogManager.showDialog(false, EventsPreviewDialogAction(this, hasPendingRetry, enabledBefore))
    }

    /**
     * How many upcoming events the home shows; the home reads only whether any are shown, so 0
     * turns the events off and any other count turns them on.
     */
    fun setAgendaEventCount(count: Int) {
        // A negative count also turns events off, because only count > 0 enables them.
        host.prefs.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", count > 0).apply()
    }

    /** Turns the upcoming events on home on, as the events dialog's enable button does. */
    fun enable() = setAgendaEventCount(3)

    /** Stores the ids of the calendars left out of the home events; an empty set filters none. */
    fun setCalendarFilterIds(ids: Set<String>) {
        // The strings are joined as given without a check. Any non-numeric entry later makes
        // getCalendarFilterIds return an empty list.
        host.prefs.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", ids.joinToString(",")).apply()
    }

    data class EventSource(
        val id: Long,
        val name: String?,
        val accountName: String?,
    )

    companion object {
        private val CALENDAR_PROJECTION = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.ACCOUNT_NAME,
        )

        private val INSTANCE_PROJECTION = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.ALL_DAY,
        )
        /**
         * Appends three columns after the seven instance columns, so both projections share the
         * same first seven column indices.
         */
        private val EVENT_PROJECTION = INSTANCE_PROJECTION + arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DISPLAY_COLOR,
        )

        /**
         * SQL "x = n" evaluates to 1 or 0, so DESC puts instances starting on day n first, then
         * instances ending on day n. After that come start day, timed before all-day (ALL_DAY 0
         * before 1), begin, and event id.
         */
        private const val SORT_ORDER_TEMPLATE =
            "${CalendarContract.Instances.START_DAY} = %d DESC, " +
                "${CalendarContract.Instances.END_DAY} = %d DESC, " +
                "${CalendarContract.Instances.START_DAY} ASC, " +
                "${CalendarContract.Instances.ALL_DAY} ASC, " +
                "${CalendarContract.Instances.BEGIN} ASC, " +
                " ${CalendarContract.Instances.EVENT_ID} ASC"
    }
}
