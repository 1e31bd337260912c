package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.widget.WidgetItem
import de.Maxr1998.modernpreferences.preferences.LqUSvHDvNA6dFo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Settings screen for the home widget: weather, widget picker, media player, clock, battery and
 * moving the widget.
 */
class AtAGlanceSettings(context: LauncherContext) : PrefItem(context, KEY_SCREEN_AT_A_GLANCE) {
    private val preferenceGroup = PreferenceGroup(context)
    lateinit var preference: LqUSvHDvNA6dFo
    private var weatherPreference: Preference? = null

    override val children: List<PrefItem>
        get() = preferenceGroup.toChildList()

    override
    fun createPreferenceScreen(parent: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(parent, key).apply {
            titleRes = R.string.pref_category_home_widget
            summaryRes = R.string.pref_category_home_widget_summary_v2
            iconRes = R.drawable.ic_at_a_glance_24dp
            iconSpaceReserved = false
            persistent = true
        }
        preferenceGroup.attachTo(builder)

        // Kept in a field so refreshWeatherState can update its summary after the screen is built.
        weatherPreference = Preference("KEY_WEATHER").apply {
            titleRes = R.string.pref_weather
            iconRes = R.drawable.ic_filter_drama_24dp
            setOnPreferenceClickListener { _, _ ->
                core.weather().openSettings()
                // Returning false here, after opening weather settings, is what every click
                // listener on this screen does.
                false
            }
            builder.addPreference(this)
        }

        Preference("KEY_WIDGETS").apply {
            titleRes = core.widgets().titleRes()
            iconRes = R.drawable.ic_widgets_24dp
            setOnPreferenceClickListener { _, _ ->
                if (WidgetItem.startWidgetPicker(core)) {
                    closeSettings()
                }
                false
            }
            builder.addPreference(this)
        }

        // Stored in the lateinit field, which stays uninitialised until createPreferenceScreen has
        // run.
        LqUSvHDvNA6dFo("dralalio.launcher.key.SHOW_MEDIA_PLAYER").apply {
            c9xjVZ4U4U335(true)
            pi0EIxg648GvegNqoc9IF4(R.string.pref_media_player)
            hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.pref_media_player_summary)
            GcPnl7p1KzQ9QvCsSik0(R.string.pref_media_player_summary_disabled)
            f4lUFEChEuT2zCGGn6LtkPMS("dralalio.launcher.key.NOTIFICATION_DOTS")
            builder.addPreference(this)

            preference = this
        }

        LqUSvHDvNA6dFo("dralalio.launcher.key.SHOW_CLOCK").apply {
            pi0EIxg648GvegNqoc9IF4(R.string.pref_show_clock)
            c9xjVZ4U4U335(true)
            // The value passed is the negation of showsClock(), so when the current home widget
            // draws its own clock the disabled summary below applies.
            Phc7P6nR7dlu7SeJns9C(!core.homeWidget().current().showsClock())
            GcPnl7p1KzQ9QvCsSik0(R.string.pref_show_clock_summary_disabled_by_widget)
            builder.addPreference(this)
        }

        LqUSvHDvNA6dFo("dralalio.launcher.key.SHOW_BATTERY").apply {
            pi0EIxg648GvegNqoc9IF4(R.string.pref_show_battery)
            setupPreference(R.string.pref_show_battery, 0)
            builder.addPreference(this)
        }

        Preference("KEY_MOVE_HOME_WIDGET").apply {
            titleRes = R.string.pref_move_home_widget
            setOnPreferenceClickListener(MoveHomeWidgetListener())
            builder.addPreference(this)
        }

        // Runs before build so the weather summary matches the stored flag on first display.
        refreshWeatherState()
        val screen = builder.build()
        parent.addPreference(screen)
        return screen
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Only the weather flag is handled; changes to any other key are ignored.
        when (key) {
            "dralalio.launcher.key.WEATHER_ENABLED" -> refreshWeatherState()
        }
    }

    private fun refreshWeatherState() {
        // Does nothing until the screen has been created, since the field starts as null.
        weatherPreference?.let { weatherPreference ->
            val weatherEnabled = core.preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
            weatherPreference.summaryRes = if (weatherEnabled) R.string.state_enabled else R.string.state_disabled
            weatherPreference.requestRebind()
        }
    }

    inner class MoveHomeWidgetListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference, holder: SettingsAdapter.ViewHolder) = false.also {
            // Settings close before the move starts, so the move happens on the visible home
            // screen.
            closeSettings()
            core.homeWidget()
                    .startMove()
            // recreate the home screen after a short delay
            core.launch {
                // The home screen is rebuilt half a second after the move begins, off the click
                // handler.
                delay(500)
                core.homeCommands.use(RecreateHomeCommand())
            }
        }
    }

    companion object {
        const val KEY_SCREEN_AT_A_GLANCE = "KEY_SCREEN_AT_A_GLANCE"
    }
}
