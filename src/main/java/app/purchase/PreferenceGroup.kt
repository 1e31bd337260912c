/*
 * Adds the weather switch and the calendar sub-page to a settings screen builder, in that order.
 * toChildList exposes the same calendar page object that attachTo fills. Turning the weather
 * switch on is checked against the stored weather settings; when weather is not available, a
 * dialog is shown and the listener answers false.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

/**
 * The weather and calendar group of the at-a-glance settings: the switch that turns the forecast on
 * (weather is a Pro feature, so a free user is offered Pro instead) and the calendar page.
 */
class PreferenceGroup(private val core: LauncherContext) {
    /**
     * Kept as one instance, so toChildList and attachTo hand out and fill the same page.
     */
    private val calendar = CalendarPreferences(core)

    fun toChildList(): List<PrefItem> = listOf(calendar)

    fun attachTo(builder: PreferenceScreen.Builder) {
        SwitchPreference("dralalio.launcher.key.WEATHER_ENABLED").apply {
            titleRes = R.string.calendar_dialog_promotion_weather
            iconRes = R.drawable.ic_filter_drama_24dp
            // Answers !checked || available. Switching off always answers true. Switching on
            // answers true when weather is available; otherwise it shows the dialog and answers
            // false.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                val available = core.storage.getWeatherSettings().isAvailable
                if (checked && !available) {
                    core.dialogManager.showDialog {
                        setTitleRes(R.string.pref_weather)
                        setMessageRes(R.string.weather_forecast_hint)
                        setParams(core.storage)
                    }
                }
                !checked || available
            }
            // Added to the parent builder from inside apply, after all its fields are set.
            builder.addPreferenceItem(this)
        }
        // Runs after the switch, so the calendar row follows the weather switch on the screen.
        calendar.createPreferences(builder)
    }

    /** The calendar page: the upcoming events on home, and the calendars they come from. */
    class CalendarPreferences(core: LauncherContext) : PrefItem(core, "KEY_SCREEN_CALENDAR") {
        /**
         * Builds the nested page, adds it to the parent builder as a row and also returns it to
         * the caller.
         */
        override fun createPreferences(builder: PreferenceScreen.Builder): PreferenceScreen {
            // A nested screen built from the parent builder and keyed with this item's key.
            val screen = PreferenceScreen.Builder(builder, key).apply {
                titleRes = R.string.calendar_dialog_title
                summaryRes = R.string.pref_calendar_home_events_explanation
                iconRes = R.drawable.ic_event_24dp
                // The home events toggle, stored under its own key like the weather switch.
                SwitchPreference("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED").apply {
                    titleRes = R.string.pref_calendar_home_events
                    summaryRes = R.string.pref_calendar_agenda_launch_tip_long
                    addPreferenceItem(this)
                }
                Preference("KEY_CALENDARS").apply {
                    titleRes = R.string.calendar_dialog_show_appointments
                    // A tap only opens the calendar filter picker from the calendar manager; the
                    // listener always answers false.
                    clickListener = Preference.OnClickListener { _, _ ->
                        core.calendarManager.showCalendarFilterSelection()
                        false
                    }
                    addPreferenceItem(this)
                }
            }.build()
            builder.addPreferenceItem(screen)
            return screen
        }
    }
}
