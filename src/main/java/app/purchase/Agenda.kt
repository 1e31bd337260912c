/*
 * Ties the calendar and weather to the home clock row and the agenda sheet. It reloads the clock
 * row on both event and update notices, and creates the forecast when the weather preference turns
 * on. Opening the agenda loads a week of events on IO, bundles them with the current forecast
 * points into WeatherManagerData, and replaces the current dialog with an AgendaModel sheet.
 */
package app.purchase

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.RecyclerSheetDialog
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The agenda of the home clock row: the next calendar entry shown under the date (from
 * [CalendarEventProvider]), and the agenda sheet that a tap on it opens ([CalendarAdapter]: the
 * coming days' events with the forecast of [WeatherProvider]).
 */
class Agenda(private val host: LauncherContext) : EventsChangedListener, UpdateNotifier,
        SharedPreferences.OnSharedPreferenceChangeListener {
    val events = CalendarEventProvider(this, host)
    /**
     * Made only on the first read of weather, and kept from then on even if weather is switched
     * off again.
     */
    private val forecast by lazy { WeatherProvider(this, host) }

    /** The forecast: only while weather is on and available (a Pro feature), made once it is on. */
    val weather: WeatherProvider? get() = if (host.weatherService.isWeatherEnabled) forecast else null

    init {
        // Read for its side effect: with weather already on, the forecast is created at startup.
        weather
        host.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /** Weather switched on: the forecast is made at once (it asks for a location or loads). */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == "dralalio.launcher.key.WEATHER_ENABLED") weather
    }

    /**
     * True only while the dialog manager's current dialog is an agenda sheet.
     */
    val isAgendaOpen: Boolean
        get() = host.dialogManager.currentDialog is AgendaModel

    /** Loads the coming days' events off the main thread, then shows them with the forecast. */
    fun openAgenda() {
        host.launch {
            val events = withContext(Dispatchers.IO) { host.calendarManager.getEventsForDays(DAYS) }
            // Read on the host's context after the events load; with no forecast the hourly and
            // daily lists are empty.
            val forecast = weather?.weatherData
            val data = WeatherManagerData(
                events,
                forecast?.hourly?.points ?: emptyList(),
                forecast?.daily?.points ?: emptyList(),
                host.clockWidget,
            )
            // Replaces whatever dialog is open with the agenda.
            host.dialogManager.replaceDialog(AgendaModel(host, data))
        }
    }

    /** The next entry under the home date: its title and time, hidden when there is none. */
    fun bindNextEvent(view: TextView) {
        val next = events.nextEntry
        if (next == null) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        // The time, described relative to now, is appended straight after the period label.
        view.text = buildString {
            append(next.getPeriodLabel())
            append(next.describeTime(System.currentTimeMillis()))
        }
    }

    /** The next entry or the forecast changed: the clock row is bound again. */
    override fun onEventsChanged() = host.homeScreen.reloadClockHsi()

    override fun notifyUpdated() = host.homeScreen.reloadClockHsi()

    /** The agenda sheet: a list of the days with their events. */
    class AgendaModel(private val host: LauncherContext, private val data: WeatherManagerData) : DialogModel() {
        override fun createPresenter(host: DialogHost) = AgendaSheet(host, this)

        override fun isCancelable() = true

        // The last argument is true when calendar permission is missing.
        fun createAdapter() = CalendarAdapter(host, host.context, data,
            !host.permissionManager.hasCalendarPermission())
    }

    /** The days head the list themselves, so the sheet has no header of its own. */
    class AgendaSheet(host: DialogHost, model: AgendaModel) : RecyclerSheetDialog<AgendaModel>(host, model, "") {
        init {
            recyclerView.adapter = model.createAdapter()
        }
    }

    companion object {
        /** The agenda lists today and the six days after it. */
        private const val DAYS = 7
    }
}
