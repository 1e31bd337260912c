/*
 * Turns the hourly and daily weather and the calendar events held in a WeatherManagerData into one
 * sorted list of rows for the calendar dialog: a header per day, an optional hourly forecast
 * strip, event rows and action buttons. refresh builds every row model and hands the whole list to
 * items.replaceAll. Ordering comes from AdapterItem.compareTo, which sorts by DayKey first and
 * ItemType order second, with each row kind breaking its own ties. Each model reports a layout id
 * as its type, createViewHolder maps that id to a holder, and the holder casts the item back to
 * its own model when binding. refresh runs once from init and can be called again to rebuild the
 * list against the current time.
 */
package app.purchase

import androidx.core.content.ContextCompat
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.RelativeTimeText
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyAdapter
import dralalio.launcher.weather.HourlyWeatherDataPoint
import dralalio.launcher.weather.WeatherManager
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.Random

/** The event's colour dot: the dots pack's round dot filled with one colour. */
private typealias ColorTint = dralalio.launcher.icon.TintedIconDrawable

/**
 * Adapter of the calendar dialog: day headers with the daily weather, the hourly forecast,
 * calendar events and action buttons.
 */
class CalendarAdapter(
    private val dataSource: LauncherContext,
    private val context: Context,
    private val weatherData: WeatherManagerData,
    private val noPermission: Boolean)
    : ItemAdapter<CalendarAdapter.AdapterItem,
        CalendarAdapter.ItemViewHolder<out CalendarAdapter.AdapterItem>>(AdapterItem::class.java) {

    /**
     * Locale used to pick the hour pattern for the hourly forecast labels.
     */
    private val locale = Locale.getDefault()

    private val accentColor = ContextCompat.getColor(context, R.color.niagara_mid_blue)

    /**
     * now and today are reset at the start of each refresh, so the hourly row, today's header and
     * the create button all key to the same moment.
     */
    private var now = System.currentTimeMillis()
    private var today = DayKey(now)

    /**
     * Rebuilt on every refresh. HourlyViewHolder gives this array to its inner adapter only when
     * the holder is created, and its bind does nothing.
     */
    var hourlyPoints: Array<HourlyAdapter.HourlyForecastItem> = emptyArray()
        private set

    /**
     * Runs after the properties declared above it, which refresh reads; a property declared below
     * this block would not yet be set when refresh runs.
     */
    init {
        refresh()
    }

    /**
     * Declaration order is the sort order within one day: through AdapterItem.compareTo a header
     * comes before the hourly strip, which comes before events, then buttons. Reordering the
     * constants reorders the dialog.
     */
    enum class ItemType {
        HEADER,
        HOURLY_WEATHER,
        EVENT,
        BUTTON,
    }

    /**
     * Identifies a calendar day by year and day of year in the default Calendar time zone, so two
     * instants on the same local day compare and hash equal whatever their time of day.
     */
    class DayKey(millis: Long) : Comparable<DayKey> {

        private val dayOfYear: Int
        private val year: Int

        init {
            // Compute the day of year and year from the millis
            with(Calendar.getInstance()) {
                timeInMillis = millis
                dayOfYear = get(Calendar.DAY_OF_YEAR)
                year = get(Calendar.YEAR)
            }
        }

        /**
         * Equal only to another DayKey with the same year and day of year; hashCode agrees with
         * this.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is DayKey) {
                return false
            }

            if (dayOfYear != other.dayOfYear) {
                return false
            }

            return year == other.year
        }

        /**
         * Example: day 365 of 2023 against day 1 of 2024 gives -1 from the years, so the December
         * key sorts first even though its day number is larger.
         */
        override fun compareTo(other: DayKey): Int {
            // Calculate the difference between the year values first
            val diff = year - other.year;
            if (diff != 0) {
                // There is a difference, we return that.
                return diff
            }

            // There is no difference in year, so we compare by day of year.
            return dayOfYear - other.dayOfYear
        }

        /**
         * Example: day 45 of 2024 hashes to 45 * 31 + 2024 = 3419.
         */
        override fun hashCode(): Int {
            return dayOfYear * 31 + year
        }
    }

    /**
     * Base row model. The ItemType argument only feeds the ordinal used for sorting; the layout id
     * comes from each subclass's type property.
     */
    abstract class AdapterItem(val day: DayKey, type: ItemType) : ItemAdapter.ItemModel<AdapterItem> {

        constructor(millis: Long, type: ItemType) : this(DayKey(millis), type)

        private val typeOrdinal = type.ordinal

        /**
         * Sorts by day, then by ItemType ordinal; subclasses call this first and only break ties
         * among rows of their own kind.
         */
        override fun compareTo(other: AdapterItem): Int {
            val cmp = day.compareTo(other.day)
            if (cmp != 0) {
                return cmp
            }
            return typeOrdinal - other.typeOrdinal
        }
    }

    /**
     * Day header row. Equality and hashing go by day alone, so the HashSet in refresh keeps one
     * header per day.
     */
    inner class HeaderItem(
            val millis: Long,
            private val weatherPoint: DailyWeatherDataPoint? = null)
        : AdapterItem(millis, ItemType.HEADER) {

        /**
         * Texts are computed once at construction, so a header shows the values from the refresh
         * that built it.
         */
        val dateText = dataSource.clockWidget.formatDateMillis(millis)

        val dateLabel =
            RelativeTimeText(context, millis, true).getText()

        val temperature = buildTemperature()
        /**
         * Stays null when no weather point is given or the point has no icon.
         */
        val weatherIcon = if (weatherPoint != null) {
            weatherPoint.icon?.let { context.getDrawable(WeatherManager.iconForCondition(it)) }
        } else {
            null
        }

        /**
         * Null without a weather point; otherwise the formatted high and low joined by " / ", high
         * first.
         */
        private fun buildTemperature(): CharSequence? {
            weatherPoint ?: return null
            return WeatherManager.formatTemperature(weatherPoint.high) +
                    " / " +
                    WeatherManager.formatTemperature(weatherPoint.low)
        }

        override val type = R.layout.calendar_tile_header

        override fun equals(other: Any?): Boolean =
            (other as? HeaderItem)?.let { day.equals(it.day) } ?: false

        override fun hashCode(): Int = day.hashCode()

        override fun isItemSame(other: AdapterItem): Boolean =
            other is HeaderItem && day == other.day

        /**
         * The weather icon is not part of this comparison.
         */
        override fun isContentSame(other: AdapterItem): Boolean {
            require(other is HeaderItem)
            return dateText == other.dateText &&
                    dateLabel == other.dateLabel &&
                    temperature == other.temperature
        }
    }

    /**
     * Event row model. The default arguments describe the whole event; refresh overrides them with
     * a per-day start, a numbered title and partial times when an event spans several days.
     */
    class EventItem(
            private val dialogHost: LauncherContext,
            private val event: CalendarManagerEvent,
            val startMillis: Long = event.startMillis,
            val title: String? = event.title,
            startTime: Long? = if (!event.isAllDay) event.startMillis else null,
            endTime: Long? = if (!event.isAllDay) event.endMillis else null)
        : AdapterItem(startMillis, ItemType.EVENT) {

        /** The calendar onboarding's preview builds its rows from the app component it holds. */
        constructor(host: dralalio.launcher.core.ServiceContainer, event: CalendarManagerEvent)
            : this(host as LauncherContext, event)

        val color = event.color
        /**
         * True when a start or an end time was passed. All-day events never get either, and
         * neither do the middle days of a multi-day event.
         */
        private val allDay = startTime != null || endTime != null
        /**
         * Must stay declared after allDay, which buildDetails reads during construction.
         */
        val details: String? = buildDetails(event.details, startTime, endTime)

        init {
            // The created object is not kept
            ColorTint(dialogHost.context, color)
        }

        /**
         * With allDay false the result is just the event details, or null when they are blank.
         * Otherwise it joins the formatted start, " - " and the formatted end for whichever are
         * present, then " • " and a relative-time text when a start is present, then the details
         * on a new line. For example, a last day with only an end time starts with " - " and the
         * end time.
         */
        private fun buildDetails(eventDetails: String?, startTime: Long?, endTime: Long?)
                : String? {
            val hasDetails = !eventDetails.isNullOrBlank()
            if (!allDay) {
                if (!hasDetails) {
                    return null
                }
                return eventDetails
            }
            return buildString {
                with(dialogHost.clockWidget) {
                    if (startTime != null) {
                        append(formatTimeMillis(startTime))
                    }
                    if (endTime != null) {
                        append(" - ")
                        append(formatTimeMillis(endTime))
                    }
                }
                if (startTime != null) {
                    val diff = RelativeTimeText(dialogHost.context, startTime)
                    append(" • ")
                    append(diff.getText())
                }
                if (hasDetails) {
                    append('\n')
                    append(eventDetails)
                }
            }
        }

        override val type = R.layout.calendar_tile_event

        fun onEventClick(context: Context, view: View) {
            event.onClick(context, view)
        }

        /**
         * Within one day, rows with allDay false come before rows with true, then earlier start
         * millis first, then event id, so no two distinct events tie. The require holds because
         * equal type ordinals mean both rows are EVENT, which only EventItem uses.
         */
        override fun compareTo(other: AdapterItem): Int {
            val typeCompare = super.compareTo(other)
            if (typeCompare != 0) {
                return typeCompare
            }
            require(other is EventItem)
            val allDayCompare = allDay.compareTo(other.allDay)
            if (allDayCompare != 0) {
                return allDayCompare
            }
            val startCompare = startMillis.compareTo(other.startMillis)
            if (startCompare != 0) {
                return startCompare
            }
            return event.id.compareTo(other.event.id)
        }

        /**
         * Identity is the event id alone; title and details decide content equality.
         */
        override fun isItemSame(other: AdapterItem)
                = other is EventItem && event.id == other.event.id

        override fun isContentSame(other: AdapterItem): Boolean {
            require(other is EventItem)
            return title == other.title &&
                    details == other.details
        }
    }

    /**
     * The hourly forecast strip's row; refresh adds at most one, keyed to the current time.
     */
    class HourlyItem(millis: Long) : AdapterItem(millis, ItemType.HOURLY_WEATHER) {

        override val type = R.layout.calendar_tile_recycler_view_horizontal

        override fun isItemSame(other: AdapterItem) = true

        override fun isContentSame(other: AdapterItem) = true
    }

    /**
     * Typed base for holders. bindItem casts unchecked to Item, which holds only because
     * createViewHolder pairs each layout id with the holder for the model that reports it.
     */
    abstract inner class ItemViewHolder<Item: AdapterItem>(view: View)
        : ItemAdapter.ItemViewHolder<AdapterItem>(view) {

        final override fun bindItem(item: AdapterItem) {
            @Suppress("UNCHECKED_CAST")
            bind(item as Item)
        }

        abstract fun bind(item: Item)
    }

    inner class HeaderViewHolder(view: View) : ItemViewHolder<HeaderItem>(view) {

        private val dateView = view.findViewById<TextView>(R.id.date_text_view)
        private val timeUntilView = view.findViewById<TextView>(R.id.time_until_text_view)
        private val temperatureView = view.findViewById<TextView>(R.id.temperature_text_view)
        private val iconImage = view.findViewById<ImageView>(R.id.icon_image_view)
        init {
            // A header tap launches the intent from createViewIntent for that day's millis. A
            // missing activity shows a message; other failures are logged, not thrown.
            bindItemClick(this, itemView) { v: View, item: HeaderItem ->
                val intent = dataSource.calendarManager.createViewIntent(item.millis)
                LauncherUtils.setLaunchFlags(intent)
                intent.sourceBounds = ViewUtils.getScreenRect(v)
                // Falls back to default launch options when none can be made from the tapped view.
                val options = ViewAnimations.makeLaunchOptions(v) ?:
                ViewAnimations.makeDefaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorHandler.showActivityNotFound(context)
                } catch (e: Exception) {
                    LauncherUtils.logExceptionWithContext(e, context)
                }
            }
        }

        override fun bind(item: HeaderItem) {
            dateView.text = item.dateText

            timeUntilView.text = item.dateLabel

            // Hidden for headers built without weather, whose temperature is null.
            val tempText = item.temperature
            val hasTemp = !tempText.isNullOrEmpty()
            if (hasTemp) {
                temperatureView.visibility = View.VISIBLE
                temperatureView.text = tempText
            } else {
                temperatureView.visibility = View.GONE
            }

            iconImage.visibility = if (item.weatherIcon == null) View.GONE else View.VISIBLE
            iconImage.setImageDrawable(item.weatherIcon)

        }

    }

    /**
     * Action row. title and subtitle default to text loaded from their resource ids, with 0
     * meaning none. type must be one of the three button layouts handled in createViewHolder, or
     * creating the holder throws.
     */
    class ButtonItem(
            context: Context,
            day: DayKey,
            iconRes: Int,
            private val titleRes: Int,
            val title: CharSequence? = if (titleRes != 0) context.getText(titleRes) else null,
            private val subtitleRes: Int = 0,
            val subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
            private val order: Int,
            override val type: Int = R.layout.calendar_tile_button,
            val onClick: (view: View) -> Unit
    ) : AdapterItem(day, ItemType.BUTTON) {

        val icon: Drawable? = context.getDrawable(iconRes)

        /**
         * Buttons are matched by their resource ids, and content is reported unchanged for any
         * pair.
         */
        override fun isItemSame(other: AdapterItem) =
                other is ButtonItem && titleRes == other.titleRes && subtitleRes == other.subtitleRes

        override fun isContentSame(other: AdapterItem) = true

        /**
         * Among buttons on one day, lower order comes first: create event uses 0, permission or
         * promotion 1, expand 2.
         */
        override fun compareTo(other: AdapterItem): Int {
            val cmp = super.compareTo(other)
            if (cmp != 0) {
                return cmp
            }
            require(other is ButtonItem)
            return order - other.order
        }
    }

    inner class ButtonViewHolder(view: View) : ItemViewHolder<ButtonItem>(view) {

        private val headerView = view.findViewById<TextView>(R.id.header_text_view)
        /**
         * Nullable because a button layout may lack this view; the subtitle is then not shown.
         */
        private val contentView: TextView? = view.findViewById(R.id.content_text_view)
        private val iconView = view.findViewById<ImageView>(R.id.icon_image_view)

        init {
            bindItemClick(this, itemView) { v: View, item: ButtonItem ->
                item.onClick(v)
            }
        }

        override fun bind(item: ButtonItem) {
            // A null or empty title hides the view instead of leaving a blank line; the expand
            // button passes titleRes 0 and so has no title.
            headerView.also { view ->
                item.title?.let { title ->
                    if (title.isNotEmpty()) {
                        view.visibility = View.VISIBLE
                        view.text = title
                    } else {
                        view.visibility = View.GONE
                    }
                } ?: run {
                    view.visibility = View.GONE
                }
            }
            contentView?.also { view ->
                item.subtitle?.let { subtitle ->
                    if (subtitle.isNotEmpty()) {
                        view.visibility = View.VISIBLE
                        view.text = subtitle
                    } else {
                        view.visibility = View.GONE
                    }
                } ?: run {
                    view.visibility = View.GONE
                }
            }

            iconView.setImageDrawable(item.icon)
        }

    }

    fun getAccentColor() = accentColor

    /**
     * The view type is the item's layout id, and the three button layouts share one holder. Any
     * other id throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, viewType: Int)
            : ItemViewHolder<out AdapterItem> = when (viewType) {
        R.layout.calendar_tile_button,
        R.layout.calendar_tile_button_centered,
        R.layout.calendar_tile_promotion -> ButtonViewHolder(view)
        R.layout.calendar_tile_event -> EventViewHolder(view)
        R.layout.calendar_tile_header -> HeaderViewHolder(view)
        R.layout.calendar_tile_recycler_view_horizontal -> HourlyViewHolder(view)

        else -> throw SwitchCaseException(viewType)
    }

    /**
     * Builds one forecast item per hourly point, in input order. The pattern is the locale's best
     * hour pattern in 24-hour or 12-hour form, following the device setting. The first point is
     * labelled with the short "now" string instead of its time. Metrics hold the temperature, then
     * a space and the precipitation when formatPrecipitation returns text.
     */
    private fun buildHourlyPoints(points: List<HourlyWeatherDataPoint>): Array<HourlyAdapter.HourlyForecastItem> {
        val pattern = DateFormat.getBestDateTimePattern(
            locale, if (DateFormat.is24HourFormat(context)) "H" else "hh")

        return Array(points.size) {
            val point = points[it]
            val metrics = StringBuilder()
            metrics.append(WeatherManager.formatTemperature(point.temperature))
            val precipitation = WeatherManager.formatPrecipitation(point.precipitation)
            if (precipitation != null) {
                metrics.append(' ')
                metrics.append(precipitation)
            }
            val time = point.timestamp
            val timeText: CharSequence = if (it == 0) {
                context.getString(R.string.now_string_shortest)
            } else {
                DateFormat.format(pattern, time)
            }
            val iconName = point.icon
            val icon = if (iconName != null) {
                context.getDrawable(WeatherManager.iconForConditionOrDefault(iconName))
            } else {
                null
            }
            HourlyAdapter.HourlyForecastItem(time, metrics, timeText, icon)
        }
    }

    inner class HourlyViewHolder(view: View) : ItemViewHolder<HourlyItem>(view) {

        private val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_hourly)

        /**
         * The inner adapter is filled once, with the hourlyPoints present when this holder is
         * created.
         */
        init {
            val adapter = HourlyAdapter(
                R.layout.weather_tile_hourly,
                    weatherData.formatter
            )
            adapter.submit(hourlyPoints)
            recycler.adapter = adapter
        }

        override fun bind(item: HourlyItem) {
        }
    }

    inner class EventViewHolder(view: View) : ItemViewHolder<EventItem>(view) {

        private val eventView = CalendarEventView(view)

        override fun bind(item: EventItem) = eventView.bind(item)

    }

    /**
     * Rebuilds every row from weatherData and the current time and replaces the adapter's items.
     */
    fun refresh() {
        now = System.currentTimeMillis()
        today = DayKey(now)
        hourlyPoints = buildHourlyPoints(weatherData.hourly)
        val events = ArrayList<EventItem>()
        weatherData.events.forEach { event ->
            val isAllDay = event.isAllDay
            // An event with days 0 gets one row with default arguments; otherwise one row per day
            // from its start day through days more.
            if (event.days == 0) {
                // Create a simple event item
                events.add(EventItem(dataSource, event))
            } else {
                // The calendar is first set to the start of today to get the cutoff, then moved to
                // the event's start; each step adds one day and keeps the start's time of day.
                with(Calendar.getInstance()) {
                    LauncherUtils.startOfDay(this)
                    val start = timeInMillis
                    timeInMillis = event.startMillis
                    val maxDays = event.days
                    // Example: days 2 gives 3 rows, titled "(1/3)", "(2/3)" and "(3/3)".
                    val totalDays = maxDays + 1
                    for (index in 0 until totalDays) {
                        val dayMillis = timeInMillis
                        // Only days from today on get an item.
                        if (dayMillis >= start) {
                            // Example: an event starting yesterday at 15:00 with days 2 skips
                            // index 0, then adds today at 15:00 as "(2/3)" and tomorrow as
                            // "(3/3)". The counter keeps the event's own day numbering even when
                            // early days are skipped.
                            val daysNow = index + 1
                            // Only the first day gets the start time and only the last day the end
                            // time, and all-day events get neither, so middle days have no times.
                            events.add(EventItem(
                                dataSource,
                                event,
                                dayMillis,
                                StringBuilder()
                                    .append(event.title).append(" ($daysNow/$totalDays)")
                                    .toString(),
                                if (!isAllDay && index == 0) event.startMillis else null,
                                if (!isAllDay && index == maxDays) event.endMillis else null
                            ))
                        }
                        if (index != maxDays) {
                            add(Calendar.DAY_OF_YEAR, 1)
                        }
                    }
                }

            }
        }
        // Belongs to today with order 0, so it sorts after today's events and before later days.
        // It launches the standard insert action for a new calendar event.
        val createEventItem = ButtonItem(
            context,
            today,
            iconRes = R.drawable.ic_add_24dp,
            titleRes = R.string.calendar_dialog_create_event,
            order = 0,
            onClick = { view ->
                val intent = Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                }
                LauncherUtils.setLaunchFlags(intent)
                intent.sourceBounds = ViewUtils.getScreenRect(view)
                val options = ViewAnimations.makeLaunchOptions(view) ?:
                ViewAnimations.makeDefaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorHandler.showActivityNotFound(context)
                } catch (e: Exception) {
                    LauncherUtils.logExceptionWithContext(e, context)
                }
            })
        // HeaderItems are equal per day and HashSet.add keeps the element it already holds, so the
        // daily-weather headers go in first and win over the plain headers added for now and for
        // each event day.
        with(HashSet<AdapterItem>()) {
            weatherData.daily.forEach { weather ->
                add(HeaderItem(weather.timestamp, weather))
            }
            // Ensure this day has a header
            add(HeaderItem(now))
            events.forEach { event ->
                add(HeaderItem(event.startMillis))
            }
            val results = ArrayList<AdapterItem>().apply {
                // The hourly row is added only when there are forecast points.
                if (hourlyPoints.isNotEmpty()) {
                    add(HourlyItem(now))
                }
                // Without calendar permission the create button is left out; bottomButtons offers
                // a permission request instead.
                if (!noPermission) {
                    add(createEventItem)
                }
                addAll(this@with)
                addAll(events)
                addAll(bottomButtons())
            }
            items.replaceAll(results)
        }
    }

    /**
     * Buttons placed after every day. Each uses DayKey(Long.MAX_VALUE), a day later than any real
     * date, so they sort last and among themselves by order.
     */
    private fun bottomButtons(): List<ButtonItem> {
        val permissionButton = if (noPermission) {
            ButtonItem(
                    context,
                    DayKey(Long.MAX_VALUE),
                    iconRes = R.drawable.ic_event_24dp,
                    titleRes = R.string.calendar_dialog_show_appointments,
                    order = 1,
                    onClick = {
                        dataSource.launch {
                            // Runs in a coroutine on dataSource. GRANTED reloads the agenda's
                            // weather data, DENIED_ONCE starts the calendar manager's own request,
                            // and any other result is ignored.
                            val result = dataSource.permissionManager.requestPermission(
                                "android.permission.READ_CALENDAR")
                            when (result) {
                                PermissionState.GRANTED -> {
                                    dataSource.agendaAdapter.weather?.reload()
                                }
                                PermissionState.DENIED_ONCE -> {
                                    dataSource.calendarManager.requestCalendarPermission()
                                }
                                else -> {
                                }
                            }
                        }
                    })
        } else {
            null
        }
        var promotionButton: ButtonItem? = null
        // A promotion only appears for non-pro users when no permission button was made; both use
        // order 1 but never appear together.
        if (!dataSource.storage.proStatus.isPro && permissionButton == null) {
            val day = DayKey(Long.MAX_VALUE)
            val onPromotionClick: (View) -> Unit = {
                // Launch the pro upgrade
                dataSource.platform.resultHolder.sendCommand(HomeCommand.LAUNCH_PRO_UPGRADE)
            }
            // nextInt(3) gives 0, 1 or 2, and 2 falls to the else branch, so each of the three
            // promotion texts has an equal chance on each call.
            promotionButton = when (Random().nextInt(3)) {
                0 -> ButtonItem(
                    context,
                    day,
                    iconRes = R.drawable.ic_home_24dp,
                    titleRes = R.string.calendar_dialog_promotion_at_a_glance,
                    subtitle = dataSource.storage.getPromotion(true).getSummary(),
                    order = 1,
                    type = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick)
                1 -> ButtonItem(
                    context,
                    day,
                    iconRes = R.drawable.ic_filter_drama_24dp,
                    titleRes = R.string.calendar_dialog_promotion_weather,
                    subtitle = dataSource.storage.getPromotion(true).getSummary(),
                    order = 1,
                    type = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick)
                else -> ButtonItem(
                    context,
                    day,
                    iconRes = R.drawable.ic_calendar_view_day_24dp,
                    titleRes = R.string.calendar_dialog_promotion_more_appointments,
                    subtitle = dataSource.storage.getPromotion(true).getSummary(),
                    order = 1,
                    type = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick)
            }
        }
        // Made on every call. With titleRes and subtitleRes 0 it shows only its icon, and it
        // launches createViewIntent with no date.
        val expandButton = ButtonItem(
            context,
            DayKey(Long.MAX_VALUE),
            iconRes = R.drawable.ic_expand_less_24dp,
            titleRes = 0,
            subtitleRes = 0,
            order = 2,
            type = R.layout.calendar_tile_button_centered,
            onClick = {
                // Open the calendar
                val intent = dataSource.calendarManager
                    .createViewIntent()
                LauncherUtils.setLaunchFlags(intent)
                intent.sourceBounds = ViewUtils.getScreenRect(it)
                val options = ViewAnimations.makeLaunchOptions(it) ?:
                ViewAnimations.makeDefaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorHandler.showActivityNotFound(context)
                } catch (e: Exception) {
                    LauncherUtils.logExceptionWithContext(e, context)
                }
            }
        )
        // listOfNotNull drops whichever of the first two buttons was not made.
        return listOfNotNull(permissionButton, promotionButton, expandButton)
    }

}
