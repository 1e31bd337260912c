/*
 * Builds a nested settings screen of home-widget options and keeps the summary of its weather
 * entry in step with a stored flag. createPreferences makes a PreferenceScreen builder and
 * attaches preferenceGroup to it. It then adds the entries in display order, builds the screen and
 * adds that screen to the parent. Two entries stay in fields: preference holds the media-player
 * switch, and weatherPreference is rewritten by refreshWeatherState whenever
 * onSharedPreferenceChanged sees the weather key. The move entry starts a widget move and then
 * schedules a recreation of the home screen.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.widget.WidgetItem
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AtAGlanceSettings(context: LauncherContext) : PrefItem(context, KEY_SCREEN_AT_A_GLANCE) {
    private val preferenceGroup = PreferenceGroup(context)
    /**
     * This is set only inside createPreferences, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preference: SwitchPreference
    /**
     * This stays null until createPreferences runs, and refreshWeatherState does nothing while it
     * is null.
     */
    private var weatherPreference: Preference? = null

    override val children: List<PrefItem>
        get() = preferenceGroup.toChildList()

    override
    fun createPreferences(parent: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(parent, key).apply {
            titleRes = R.string.pref_category_home_widget
            summaryRes = R.string.pref_category_home_widget_summary_v2
            iconRes = R.drawable.ic_at_a_glance_24dp
            // No space is kept for missing icons.
            collapseIcon = true
        }
        preferenceGroup.attachTo(builder)

        weatherPreference = Preference("KEY_WEATHER").apply {
            titleRes = R.string.pref_weather
            iconRes = R.drawable.ic_filter_drama_24dp
            clickListener = Preference.OnClickListener { _, _ ->
                core.weatherService.showLocationDialog()
                false
            }
            builder.addPreferenceItem(this)
        }

        Preference("KEY_WIDGETS").apply {
            titleRes = core.widgets().titleRes()
            iconRes = R.drawable.ic_widgets_24dp
            clickListener = Preference.OnClickListener { _, _ ->
                if (WidgetItem.startWidgetPicker(core)) {
                    // Settings close only when startWidgetPicker returns true, so a picker that
                    // did not start leaves the screen open.
                    closeSettings()
                }
                false
            }
            builder.addPreferenceItem(this)
        }

        SwitchPreference("dralalio.launcher.key.SHOW_MEDIA_PLAYER").apply {
            defaultValue = true
            titleRes = R.string.pref_media_player
            summaryRes = R.string.pref_media_player_summary
            summaryDisabledRes = R.string.pref_media_player_summary_disabled
            dependency = "dralalio.launcher.key.NOTIFICATION_DOTS"
            builder.addPreferenceItem(this)

            // Kept in a field so code outside this method can reach the media-player switch.
            preference = this
        }

        SwitchPreference("dralalio.launcher.key.SHOW_CLOCK").apply {
            titleRes = R.string.pref_show_clock
            defaultValue = true
            // Disabled while the current home widget already shows a clock; this is read once when
            // the screen is built, so it does not update until createPreferences runs again.
            enabled = !core.homeWidget().current().showsClock()
            summaryDisabledRes = R.string.pref_show_clock_summary_disabled_by_widget
            builder.addPreferenceItem(this)
        }

        SwitchPreference("dralalio.launcher.key.SHOW_BATTERY").apply {
            titleRes = R.string.pref_show_battery
            // Unlike the clock and media switches, this one gets no defaultValue here, and its
            // check changes go through onCheckedChangeRequirePro.
            onCheckedChangeRequirePro(this, R.string.pref_show_battery, 0)
            builder.addPreferenceItem(this)
        }

        Preference("KEY_MOVE_HOME_WIDGET").apply {
            titleRes = R.string.pref_move_home_widget
            clickListener = MoveHomeWidgetListener()
            builder.addPreferenceItem(this)
        }

        // This runs after weatherPreference is assigned so the first summary matches the stored
        // flag; for example, a missing key reads as false and gives state_disabled.
        refreshWeatherState()
        val screen = builder.build()
        parent.addPreferenceItem(screen)
        return screen
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the weather flag is handled here, and changes to any other key are ignored.
        when (key) {
            "dralalio.launcher.key.WEATHER_ENABLED" -> refreshWeatherState()
        }
    }

    private fun refreshWeatherState() {
        weatherPreference?.let { weatherPreference ->
            val weatherEnabled = core.prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
            weatherPreference.summaryRes = if (weatherEnabled) R.string.state_enabled else R.string.state_disabled
            // requestRebind makes the adapter rebind this entry so the new summary is displayed.
            weatherPreference.requestRebind()
        }
    }

    inner class MoveHomeWidgetListener : Preference.OnClickListener {
        /**
         * The listener always returns false, and the side effects run inside also.
         */
        override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder) = false.also {
            onClickShowPro()
            core.homeWidget()
                    .startMove()
            // recreate the home screen after a short delay
            core.launch {
                // The 500 ms wait comes before RecreateHomeCommand is dispatched through
                // homeCommands, and it runs in the scope of core.
                delay(500)
                core.homeCommands.use(RecreateHomeCommand())
            }
        }
    }

    companion object {
        /**
         * Passed to PrefItem as this screen's key, which createPreferences then uses for its
         * builder.
         */
        const val KEY_SCREEN_AT_A_GLANCE = "KEY_SCREEN_AT_A_GLANCE"
    }
}
