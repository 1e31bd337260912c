/*
 * Builds an intent for SettingsActivity that carries two screen keys in EXTRA_PAGE, so the window
 * walks down to that page. Presenter starts it from whatever the platform's reference holds.
 */
package dralalio.launcher.settings

import android.content.Context
import android.content.Intent
import app.purchase.AtAGlanceSettings
import app.purchase.FeaturesPreferenceScreen
import dralalio.launcher.core.LauncherContext

/**
 * The clock's settings: the settings window opened at Features › At a glance, the page of the
 * clock, the date, the weather and the events.
 */
class SettingsDialogFactory(private val host: LauncherContext) {
    fun createIntent(context: Context = host.context): Intent =
        Intent(context, SettingsActivity::class.java)
            .putExtra(SettingsActivity.EXTRA_PAGE, arrayOf(FeaturesPreferenceScreen.KEY_SCREEN_FEATURE, AtAGlanceSettings.KEY_SCREEN_AT_A_GLANCE))

    /** Shows the settings that [SettingsDialogFactory] names, over the launcher's current window. */
    class Presenter(private val host: LauncherContext) {
        fun showSettings(factory: SettingsDialogFactory) {
            // When the observed reference is empty nothing starts; otherwise that object is both
            // the intent's context and the starter.
            host.platform.observe { ref -> ref.get()?.let { it.startActivity(factory.createIntent(it)) } }
        }
    }
}
