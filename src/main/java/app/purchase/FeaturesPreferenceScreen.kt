/*
 * Builds the Features settings screen as one nested preference screen and attaches it to the
 * parent builder. The at-a-glance section is created with this object, listed as its only child,
 * and its preferences are placed first. After it come grouped rows for notifications, hidden apps,
 * media, leisure, shortcuts, lock screen, search, app ranking and help. Some rows appear only when
 * a support flag is set. The home search switch is kept as a field so that
 * onSharedPreferenceChanged can update it later, so createPreferences must run before any change
 * to that key arrives.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.shortcut.ShortcutHelper
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.IntentLauncher
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.helpers.categoryHeader
import de.Maxr1998.modernpreferences.helpers.pref
import de.Maxr1998.modernpreferences.helpers.switch
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

class FeaturesPreferenceScreen(core: LauncherContext)
    : PrefItem(core, FeaturesPreferenceScreen.KEY_SCREEN_FEATURE) {

    private var homeSearchPref: SwitchPreference? = null

    /**
     * Created once per FeaturesPreferenceScreen, so the section that children returns is the same
     * object whose preferences createPreferences inserts.
     */
    private val featureSection = AtAGlanceSettings(core)

    override val children: List<PrefItem>
        get() = listOf(featureSection)

    override fun createPreferences(parent: PreferenceScreen.Builder): PreferenceScreen {
        // Everything in this apply block is added in call order, and that order is the on-screen
        // order. Category headers only split the rows that follow them.
        val screen = PreferenceScreen.Builder(parent, key).apply {
            titleRes = R.string.pref_category_features
            summaryRes = R.string.pref_category_features_summary
            iconRes = R.drawable.ic_round_star_border_24dp
            collapseIcon = false

            featureSection.createPreferences(this)

            switch("dralalio.launcher.key.NOTIFICATION_DOTS") {
                titleRes = R.string.pref_notifications
                defaultValue = true
                iconRes = R.drawable.ic_message_24dp
                // Pushes the new value straight to notificationCenter and returns true, so the
                // switch keeps the new state.
                checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                    core.notificationCenter.notificationDots = checked
                    true
                }
            }

            pref("KEY_HIDDEN_APPS") {
                titleRes = R.string.category_blacklist
                iconRes = R.drawable.ic_eye_crossed_24dp
                clickListener = Preference.OnClickListener { _, _ ->
                    onClickShowPro()
                    core.screenManager.show(BlacklistFragment(core))
                    core.analytics.logEvent("menu_open_hidden_apps")
                    false
                }
            }

            // This switch has no listener. Its value is only stored under its key, false by
            // default, and the row exists only when FeatureSupport.isBatchSupported is true.
            if (FeatureSupport.isBatchSupported) {
                switch("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS") {
                    defaultValue = false
                    titleRes = R.string.pref_batch_low_priority_notifications_title
                    iconRes = R.drawable.ic_clock_24dp
                }
            }

            pref("KEY_EDIT_MEDIA") {
                titleRes = R.string.category_music_v2
                summaryRes = R.string.app_options_music_summary
                iconRes = R.drawable.ic_music_note_24dp
                // The trailing block is the action: it shows MediaPanel and then calls
                // onClickShowPro. checkForProOnClick receives it together with the title and
                // summary resources and decides when it runs.
                checkForProOnClick(this, R.string.category_music_v2, R.string.app_options_music_summary) {
                    core.screenManager.show(MediaPanel(core))
                    onClickShowPro()
                }
            }

            if (FeatureSupport.isLeisureSupported) {
                pref("KEY_EDIT_LEISURE") {
                    titleRes = R.string.app_category_leisure
                    summaryRes = R.string.app_category_leisure_description
                    iconRes = R.drawable.ic_umbrella_24dp
                    clickListener = Preference.OnClickListener { _, _ ->
                        if (!core.purchaseHistory.status.isOn) {
                            core.purchaseHistory.startBuy()
                        } else {
                            core.itemManager.showDialog(LeisurePanel(core))
                            onClickShowPro()
                        }
                        false
                    }
                }
            }

            categoryHeader(KEY_FEATURES_CATEGORY_GENERAL) {
                titleRes = R.string.pref_category_gestures_and_shortcuts
            }

            pref(KEY_ADD_SHORTCUT) {
                titleRes = R.string.pref_add_shortcut
                iconRes = R.drawable.ic_link_24dp
                clickListener = Preference.OnClickListener { _, _ ->
                    core.itemManager.showDialog(ShortcutHelper(core))
                    onClickShowPro()
                    false
                }
            }

            if (LockScreenManager.isAvailable) {
                switch("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED") {
                    titleRes = R.string.pref_lock_screen_implementation
                    // The summary is computed once, when the screen is built. A later change in
                    // root availability is not reflected until the screen is rebuilt.
                    val context = core.context
                    summary = context.getString(R.string.pref_lock_screen_implementation_summary)
                        .let {
                            // With no root, R.string.concatenation_dot formats the root_required
                            // text and the base summary together. Otherwise the base summary is
                            // used unchanged.
                            if (!RootChecker().rootAccess().isRootAvailable)
                                core.context.getString(
                                    R.string.concatenation_dot,
                                    context.getString(R.string.root_required),
                                    it)
                            else
                                it
                        }
                    iconRes = R.drawable.ic_power_settings_24dp
                    // No listener is set here directly. Check-change handling is left to
                    // onCheckedChangeRequirePro, which receives this switch.
                    onCheckedChangeRequirePro(this, R.string.pref_lock_screen_implementation, R.string.pref_lock_screen_implementation_summary)
                }
            }

            switch(KEY_GOOGLE_BUTTON) {
                titleRes = R.string.pref_google_button
                summaryRes = R.string.pref_google_button_summary
                // The info dialog is shown only when the switch is turned on. The analytics event
                // is logged in both directions, with its name chosen by the new state.
                checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                    if (checked) {
                        core.dialogManager.showDialog {
                            setTitleRes(R.string.pref_google_button)
                            setMessageRes(R.string.dialog_google_button_text)
                            setButtonsRes(R.string.button_okay)
                        }
                    }
                    core.analytics.logEvent(
                        if (checked) {
                            "google_button_enabled"
                        } else {
                            "google_button_disabled"
                        })
                    true
                }
            }

            switch("dralalio.launcher.key.HOME_SEARCH") {
                titleRes = R.string.pref_home_search
                // Keeps a reference to the switch just configured, so the listener below can
                // change its checked state without rebuilding the screen.
                homeSearchPref = this
            }

            categoryHeader(KEY_FEATURES_CATEGORY_ADVANCED) {
                titleRes = R.string.pref_advanced
            }

            switch("KEY_SESAME") {
                titleRes = R.string.pref_sesame_integration
                summaryRes = R.string.pref_sesame_integration_summary
                iconRes = R.drawable.ic_sesame_24dp
                // The listener returns whatever requestIntegrationState returns, so sesameManager
                // decides whether the switch keeps the new state.
                checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { preference, _, checked ->
                    core.sesameManager.requestIntegrationState(checked, preference)
                }
                // Not persisted, so the shown state always starts from
                // sesameManager.isIntegrationEnabled each time the screen is built, not from a
                // stored value.
                persistent = false
                defaultValue = core.sesameManager.isIntegrationEnabled
            }

            switch("dralalio.launcher.key.SHOW_MOST_USED_APPS") {
                defaultValue = true
                titleRes = R.string.pref_show_most_used
                summaryRes = R.string.app_options_suggestions_add_summary
                iconRes = R.drawable.ic_clock_24dp
                clickListener = Preference.OnClickListener { _, _ ->
                    // The most-used apps are ranked again (UsageManager), under the switch's new value.
                    core.startupTasks.usageManager?.updateMostUsedApps()
                    false
                }
            }

            switch("dralalio.launcher.key.SMART_SORT") {
                defaultValue = true
                titleRes = R.string.pref_smart_sort
                summaryRes = R.string.pref_smart_sort_summary
                clickListener = Preference.OnClickListener { _, _ ->
                    // The app list is sorted again (AppListStore reloads it), under the switch's new value.
                    core.dataRepository.onAppListChanged()
                    false
                }
            }

            categoryHeader(KEY_FEATURES_CATEGORY_TIPS) {
                titleRes = R.string.pref_tips
            }

            // Present only when FeatureFlags.gestureNavigationEnabled is true. The dialog's
            // button_more listener opens the help article using the clicked view's context.
            if (FeatureFlags.gestureNavigationEnabled) {
                pref(KEY_GESTURE_NAVIGATION) {
                    titleRes = R.string.dialog_gesture_navigation_title
                    iconRes = R.drawable.ic_touch_app_24dp
                    clickListener = Preference.OnClickListener { _, _ ->
                        core.dialogManager.showDialog {
                            setTitleRes(R.string.dialog_gesture_navigation_title)
                            setMessageRes(R.string.dialog_gesture_navigation_message)
                            setButtonsRes(R.string.button_more, R.string.button_cancel, listener = { _, view ->
                                IntentLauncher.openUrl(view.context, "https://help.docs.example/article/7-gesture-navigation", view)
                            })
                        }
                        false
                    }
                }
            }

            // A help link with no stored value: a click opens the article from core.context and
            // returns false.
            pref(KEY_FOLDER_REPLACEMENT) {
                titleRes = R.string.dialog_folder_replacement_title
                iconRes = R.drawable.ic_folder_24dp
                clickListener = Preference.OnClickListener { _, _ ->
                    IntentLauncher.openUrl(core.context, "https://help.docs.example/article/38-folders")
                    false
                }
            }
        }.build()
        // The built screen is both added to the parent and returned, so the caller gets the same
        // instance that is already attached.
        parent.addPreferenceItem(screen)
        return screen
    }

    // Keeps the home search switch in sync when the value is changed elsewhere
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // The parent's handling runs first. Only the home search key gets extra handling here, and
        // every other key is left to super.
        super.onSharedPreferenceChanged(prefs, key)
        when (key) {
            "dralalio.launcher.key.HOME_SEARCH" -> {
                // Reads from core.prefs rather than the prefs argument, with false when the key is
                // missing.
                val newValue = core.prefs.getBoolean(key, false)
                // The switch is written only when it differs from the stored value. For example, a
                // stored true while the switch shows false sets it to true, and an equal value
                // leaves it untouched.
                if (homeSearchPref!!.checked != newValue) {
                    homeSearchPref!!.checked = newValue
                }
            }
        }
    }

    companion object {
        /**
         * The category, screen and help-row constants are keys for this screen only.
         * KEY_GOOGLE_BUTTON uses the same dralalio.launcher.key. prefix as the other switches that
         * store a value.
         */
        const val KEY_FEATURES_CATEGORY_GENERAL = "KEY_FEATURES_CATEGORY_GENERAL"
        const val KEY_FEATURES_CATEGORY_ADVANCED = "KEY_FEATURES_CATEGORY_ADVANCED"
        const val KEY_FEATURES_CATEGORY_TIPS = "KEY_FEATURES_CATEGORY_TIPS"
        const val KEY_SCREEN_FEATURE = "KEY_SCREEN_FEATURE"
        const val KEY_GESTURE_NAVIGATION = "KEY_GESTURE_NAVIGATION"
        const val KEY_FOLDER_REPLACEMENT = "KEY_FOLDER_REPLACEMENT"
        const val KEY_ADD_SHORTCUT = "KEY_ADD_SHORTCUT"
        const val KEY_GOOGLE_BUTTON = "dralalio.launcher.key.GOOGLE_BUTTON"
    }
}
