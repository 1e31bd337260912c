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
import dralalio.launcher.core.DialogHost
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.weather.WeatherProvider
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarManager(
    private val host: DialogHost,
) /*PENDING(the onboarding card: PurchaseManager.PurchaseListener, BillingFlag, CardViewModel) : PurchaseManager.PurchaseListener,
    ModelObserver*/ {

    private val context: Context = host.context

//PENDING(the onboarding card)     init {
//PENDING(the onboarding card)         host.storage.addListener(this, initialSync = true)
//PENDING(the onboarding card)     }

    fun getEventsForDays(days: Int): List<CalendarManagerEvent> {
        // Calculate boundaries
        val calendar = Calendar.getInstance()
        // The range starts now, not at midnight, so instances already over today are excluded. An
        // event still running now is still included.
        val startMillis = calendar.timeInMillis
        // Moving forward by days and then snapping to start of day makes the end the midnight that
        // begins day now+days. Subtracting 1 ms keeps that day out. With days = 1 the range ends
        // just before tomorrow's midnight, so it covers only the rest of today.
        calendar.add(Calendar.DAY_OF_MONTH, days)
        LauncherUtils.startOfDay(calendar)
        val endMillis = calendar.timeInMillis - 1L

        return loadEvents(
            startMillis,
            endMillis,
            buildSelection("selfAttendeeStatus != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}"),
        )
    }

    fun getEventsInRange(startMillis: Long, endMillis: Long): List<BaseItemInfo> {
        return queryEvents(
            startMillis,
            endMillis,
            buildSelection("selfAttendeeStatus != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}"),
        )
    }

    fun showCalendarFilterSelection() {
//PENDING(permission manager)         host.launch {
//PENDING(permission manager)             when (host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
//PENDING(permission manager)                 PermissionState.GRANTED -> {
//PENDING(permission manager)                     // The provider query runs on IO. The dialog is then shown back on the
//PENDING(permission manager)                     // launching context.
//PENDING(permission manager)                     val calendarSelectorList = withContext(Dispatchers.IO) { loadCalendars() }
//PENDING(permission manager)                     showEventsDialog(calendarSelectorList)
//PENDING(permission manager)                 }
//PENDING(permission manager)
//PENDING(permission manager)                 PermissionState.DENIED_FOREVER -> requestCalendarPermission()
//PENDING(permission manager)
//PENDING(permission manager)                 // A plain denial does nothing. The user can trigger the request again.
//PENDING(permission manager)                 PermissionState.DENIED -> Unit
//PENDING(permission manager)             }
//PENDING(permission manager)         }
    }

//PENDING(the onboarding dialog)     private fun buildPreviewEvents(): List<LauncherItemEntry> {
//PENDING(the onboarding dialog)         val context = host.context
//PENDING(the onboarding dialog)         val calendar = Calendar.getInstance()
//PENDING(the onboarding dialog)         val todayJulianDay = LauncherUtils.toJulianDay(calendar)
//PENDING(the onboarding dialog)         val todayMillis = calendar.timeInMillis
//PENDING(the onboarding dialog)         val textColor = host.appearance.textColor
//PENDING(the onboarding dialog)         calendar.apply { set(Calendar.HOUR_OF_DAY, 22); set(Calendar.MINUTE, 30) }
//PENDING(the onboarding dialog)         val event1Start = calendar.timeInMillis
//PENDING(the onboarding dialog)         // HOUR_OF_DAY 24 rolls over to 00:00 of the next day under lenient Calendar, so the second
//PENDING(the onboarding dialog)         // preview event ends at midnight after a 22:30 start.
//PENDING(the onboarding dialog)         calendar.apply { set(Calendar.HOUR_OF_DAY, 24); set(Calendar.MINUTE, 0) }
//PENDING(the onboarding dialog)         val event1End = calendar.timeInMillis
//PENDING(the onboarding dialog)
//PENDING(the onboarding dialog)         // showOnboardingDialog reads index 0 and 1 directly, so this list must keep at least two
//PENDING(the onboarding dialog)         // entries in this order.
//PENDING(the onboarding dialog)         return listOf(
//PENDING(the onboarding dialog)             LauncherItemEntry(
//PENDING(the onboarding dialog)                 id = 0,
//PENDING(the onboarding dialog)                 title = context.getString(R.string.calendar_preview_event_birthday),
//PENDING(the onboarding dialog)                 dateStart = todayMillis,
//PENDING(the onboarding dialog)                 dateEnd = todayMillis,
//PENDING(the onboarding dialog)                 julianDayStart = todayJulianDay,
//PENDING(the onboarding dialog)                 julianDayEnd = todayJulianDay,
//PENDING(the onboarding dialog)                 isAllDay = true,
//PENDING(the onboarding dialog)                 location = "",
//PENDING(the onboarding dialog)                 color = ContextCompat.getColor(context, R.color.niagara_light_blue),
//PENDING(the onboarding dialog)                 textColor = textColor,
//PENDING(the onboarding dialog)             ),
//PENDING(the onboarding dialog)             LauncherItemEntry(
//PENDING(the onboarding dialog)                 id = 1,
//PENDING(the onboarding dialog)                 title = context.getString(R.string.calendar_preview_event_movie_night),
//PENDING(the onboarding dialog)                 dateStart = event1Start,
//PENDING(the onboarding dialog)                 dateEnd = event1End,
//PENDING(the onboarding dialog)                 julianDayStart = todayJulianDay,
//PENDING(the onboarding dialog)                 julianDayEnd = todayJulianDay,
//PENDING(the onboarding dialog)                 isAllDay = false,
//PENDING(the onboarding dialog)                 location = "",
//PENDING(the onboarding dialog)                 color = ContextCompat.getColor(context, R.color.niagara_mid_blue),
//PENDING(the onboarding dialog)                 textColor = textColor,
//PENDING(the onboarding dialog)             ),
//PENDING(the onboarding dialog)         )
//PENDING(the onboarding dialog)     }

    /**
     * Adds "calendar_id NOT IN (...)" for every filtered calendar, joined with AND to the given
     * selection. With no filter ids the selection comes back unchanged, which may be null.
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
        // Ids are Longs parsed from prefs, so putting them straight into the SQL text cannot
        // inject anything but numbers.
        filterIds.forEachIndexed { index, calendarId ->
            if (index != 0) stringBuilder.append(",")
            stringBuilder.append(calendarId)
        }
        stringBuilder.append(")")
        return stringBuilder.toString()
    }

    private fun loadEvents(
        dateStart: Long,
        dateEnd: Long,
        selection: String?,
    ): List<CalendarManagerEvent> {
        val events = mutableListOf<CalendarManagerEvent>()
//PENDING(ThemeController's text colour)         val selectedTextColor = host.appearance.textColor
        val selectedTextColor = 0 //PENDING-TEMP(ThemeController's text colour)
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
//PENDING(ThemeController's text colour)         val selectedTextColor = host.appearance.textColor
        val selectedTextColor = 0 //PENDING-TEMP(ThemeController's text colour)
        // The Julian day used for sorting comes from dateStart, not from the current time, so
        // "today" in the sort means the first day of the requested range.
        val today = Calendar.getInstance().apply { timeInMillis = dateStart }
        val todayJulianDay = LauncherUtils.toJulianDay(today)
        // Locale.ROOT keeps %d as plain ASCII digits. A locale with other numerals would produce
        // SQL the provider cannot parse.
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

    private fun showEventsDialog(calendars: List<EventSource>) {
        if (calendars.isEmpty()) {
//PENDING(NoCalendarsDialog)             host.commands.showMessageDialog(builder = NoCalendarsDialog)
            return
        }

        val calendarIds = calendars.map { it.id }

        // Calendars that are not filtered out are the selected ones
        val selectedCalendarIds = calendarIds - getCalendarFilterIds()

//PENDING(SelectionDialog on the component type)         val selectionDialog = SelectionDialog(
//PENDING(SelectionDialog on the component type)             host,
//PENDING(SelectionDialog on the component type)             SelectionDialogCallback(
//PENDING(SelectionDialog on the component type)                 source = this,
//PENDING(SelectionDialog on the component type)                 calendars = calendars,
//PENDING(SelectionDialog on the component type)                 selectedCalendarIds = selectedCalendarIds,
//PENDING(SelectionDialog on the component type)                 calendarIds = calendarIds,
//PENDING(SelectionDialog on the component type)             ),
//PENDING(SelectionDialog on the component type)         )
//PENDING(SelectionDialog on the component type) 
//PENDING(SelectionDialog on the component type)         host.dialogManager.replaceDialog(selectionDialog)
    }

    fun saveCalendarFilter(selectedIds: List<Long>) {
        // An empty list stores "", which getCalendarFilterIds reads as no filter.
        val filterString = selectedIds.joinToString(",")
        host.prefs.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", filterString).apply()
    }

    /**
     * A malformed entry in the stored list, such as an empty item from a trailing comma, makes the
     * whole filter read as empty. Then every calendar is shown instead of the call failing.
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

    private fun queryCursor(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        sortOrder: String?,
        callback: (Cursor) -> Unit,
    ) {
        val contentResolver = context.contentResolver
        // If calendar permission is revoked, the query throws SecurityException. This is treated
        // like a null cursor, so callers get an empty list.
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
     * Instances URIs need begin and end millis as two trailing path segments. The provider expands
     * recurring events only inside this window.
     */
    private fun buildInstancesUri(uri: Uri, start: Long, end: Long): Uri {
        val builder = uri.buildUpon()
        ContentUris.appendId(builder, start)
        ContentUris.appendId(builder, end)
        return builder.build()
    }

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

//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     override fun supports(feature: BillingFlag): Boolean {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // Only called for the calendar onboarding flag. Any other feature is a caller error and
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // throws IllegalArgumentException.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         require(feature == BillingFlag.PRO_ONBOARDING_CALENDAR)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         return host.keyValueStore.isFlagSet(1L)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     override fun createOnboardingCard(handle: CardViewModel.DialogHandle): CardViewModel {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         require(handle.loadStarted.featureId == BillingFlag.PRO_ONBOARDING_CALENDAR)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         return CardViewModel(
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             dialogHandle = handle,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             messageRes = R.string.pref_calendar_home_events_explanation,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             positiveTextRes = R.string.button_more,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             iconRes = R.drawable.ic_event_24dp,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             onPositiveClicked = { _, _ ->
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 openEventsSettings()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             },
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         )
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     override fun onProStatusChanged(state: PurchaseManager.PurchaseFlags) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // Flag 1 gates the onboarding card here and in supports. Both must agree, or the card
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // would be requested but refused.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         if (host.keyValueStore.isFlagSet(1L)) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             host.dialogListeners.showDialog(BillingFlag.PRO_ONBOARDING_CALENDAR, this)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     fun showOnboardingIfNeeded(weatherProvider: WeatherProvider?) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         val hasPermission = host.permissionManager.hasCalendarPermission()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // The setup flow runs only while flag 2 is unset and there is something to set up: either
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // the calendar permission or a weather provider. Otherwise the plain onboarding dialog is
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         // shown.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         if (!host.keyValueStore.isFlagSet(2L) &&
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             (hasPermission || weatherProvider != null)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         ) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             CalendarSetup(
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 host,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 this,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 weatherProvider,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 hasPermission,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             ) { dialog: CalendarSetup ->
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 host.commands.showDialog(dialog)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         } else {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             showOnboardingDialog()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     private fun showOnboardingDialog() {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         host.commands.showDetachedDialog(false) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             title(R.string.calendar_dialog_title)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             message(R.string.pref_calendar_agenda_launch_tip_short)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             customView(
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 viewRes = R.layout.calendar_dialog_content_agenda_preview,
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 bindHost = { dialog, root: View ->
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     val previewEvents = buildPreviewEvents()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     val event1 = root.findViewById<View>(R.id.event_1)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     val event2 = root.findViewById<View>(R.id.event_2)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     CalendarEventView(event1).bind(
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         CalendarAdapter.EventItem(host, previewEvents[0]),
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     )
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     CalendarEventView(event2).bind(
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         CalendarAdapter.EventItem(host, previewEvents[1]),
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     )
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     event1.alpha = 0f
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     event2.alpha = 0f
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     // Fade the preview events in
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     dialog.launch {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         event1.animate().alpha(1f)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         event2.animate().alpha(1f)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 },
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             )
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             positiveButton(R.string.button_okay) { dialog, _ ->
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 dialog.launch {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     when (dialog.host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         PermissionState.GRANTED -> {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             // Flag 2 is set only after permission is granted, so a denial leaves
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             // the setup flow eligible next time.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             dialog.host.keyValueStore.setLong(2L)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             dialog.host.calendarSettings.enable()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             dialog.dismiss()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         // When the permission is permanently denied, the system prompt can no
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         // longer appear, so the user is sent to the settings dialog instead.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         PermissionState.DENIED_FOREVER -> {
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             requestCalendarPermission()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                             dialog.dismiss()
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         // On a plain denial the dialog stays open so the user can press OK again.
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                         PermissionState.DENIED -> Unit
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                     }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)                 }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)             negativeButton(DismissListener)
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)         }
//PENDING(onboarding: BillingFlag, CardViewModel, CalendarSetup, CalendarEventView)     }

    /**
     * The default argument is read at each call, so it opens the calendar app at the current
     * moment of the call.
     */
    fun createViewIntent(date: Long = Calendar.getInstance().timeInMillis): Intent {
        val builder = CalendarContract.CONTENT_URI.buildUpon()
            .appendPath("time")
        ContentUris.appendId(builder, date)
        return Intent(Intent.ACTION_VIEW).setData(builder.build())
    }

    fun requestCalendarPermission() {
//PENDING(permission manager)         host.permissionManager.showPermissionSettingsDialog(
//PENDING(permission manager)             host,
//PENDING(permission manager)             Manifest.permission.READ_CALENDAR,
//PENDING(permission manager)             R.string.dialog_permission_required_calendar_appointments,
//PENDING(permission manager)         )
    }

//PENDING(the settings dialog builder: EventsPreviewDialogAction)     fun openEventsSettings() {
//PENDING(the settings dialog builder: EventsPreviewDialogAction)         val enabledBefore = host.prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
//PENDING(the settings dialog builder: EventsPreviewDialogAction)         val hasPendingRetry = host.storage.status.hasPendingRetry()
//PENDING(the settings dialog builder: EventsPreviewDialogAction)         host.commands.showDetachedDialog(false, EventsPreviewDialogAction(this, hasPendingRetry, enabledBefore))
//PENDING(the settings dialog builder: EventsPreviewDialogAction)     }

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
         * EVENT_PROJECTION keeps INSTANCE_PROJECTION's columns at the same indices and appends its
         * own. Readers that use positions for the shared columns work with both.
         */
        private val EVENT_PROJECTION = INSTANCE_PROJECTION + arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DISPLAY_COLOR,
        )

        /**
         * Sort puts instances whose START_DAY equals the given Julian day first, then those whose
         * END_DAY equals it, so events that start or end on that day lead. The rest follow by
         * start day, non-all-day before all-day, begin time and event id as a stable tiebreak.
         * Both %d slots take the same Julian day.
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
