package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import dralalio.launcher.R
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewAnimations

/**
 * Builds the Advanced settings page as a nested screen of rows. Each row acts only through its
 * click listener, opening another app, a page or a dialog, and most of them also log an analytics
 * event.
 */
class AdvancedSettingsScreen(ctx: LauncherContext) : PrefItem(ctx, KEY_ADVANCED) {

    private val licensesSection = LicensesSettingsScreen(ctx)

    /** The licenses page opens from its row as a page of its own. */
    override val children: List<PrefItem>
        get() = listOf(licensesSection)

    override fun createPreferences(parent: PreferenceScreen.Builder): PreferenceScreen {
        // The nested builder takes the parent builder and this item's key, so the page is keyed by
        // KEY_ADVANCED.
        val builder = PreferenceScreen.Builder(parent, key)
        builder.titleRes = R.string.pref_advanced
        builder.iconRes = R.drawable.ic_more_horiz_white_24dp
        // The library draws no dividers between rows; the screen opens as a page of its own.
        builder.addPreferenceItem(Preference(KEY_APP_INFO).apply {
            titleRes = R.string.app_info_drop_target_label
            iconRes = R.drawable.ic_info_24dp
            summary = context.getString(R.string.pref_app_info_summary, "0.33.1")
            // Each listener on this page returns false once its work is done; here the holder
            // supplies the row's view, which is used for the launch bounds and the launch
            // animation.
            clickListener = Preference.OnClickListener { _, holder ->
                val view = holder.itemView
                // Opens the system app details page of this launcher
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", "dralalio.launcher", null))
                // Inside apply the Preference is the receiver and its members are looked up first,
                // so the outer screen's context is named explicitly.
                val context = this@AdvancedSettingsScreen.context
                intent.addLaunchFlags()
                // When the holder has no view, the source bounds stay null.
                intent.sourceBounds = view?.screenBounds()
                // When no options can be made from the view, the elvis operator falls back to
                // default launch options built from the context.
                val options = ViewAnimations.makeLaunchOptions(view)
                    ?: ViewAnimations.makeDefaultLaunchOptions(context)
                // ActivityNotFoundException is caught before the general Exception because it is a
                // subclass of it; in the reverse order the specific handler could never run.
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorHandler.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorHandler.showErrorAndLog(context, e)
                }
               // The event is logged after the try, so it is recorded whether the launch succeeded
               // or failed.
               core.analytics.logEvent("pref_app_info")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_CHANGELOG).apply {
            titleRes = R.string.pref_changelog
            iconRes = R.drawable.ic_insert_drive_file_24dp
            clickListener = Preference.OnClickListener { _, holder ->
                IntentLauncher.openUrl(context, R.string.telegram_news_group_link, holder.itemView)
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_SET_LAUNCHER).apply {
            titleRes = R.string.whichHomeApplication
            iconRes = R.drawable.ic_home_24dp
            clickListener = Preference.OnClickListener { _, _ ->
                LauncherUtil.openHomeSettings(core)
               core.analytics.logEvent("pref_select_home")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_RESTART_LAUNCHER).apply {
            titleRes = R.string.pref_restart_launcher
            iconRes = R.drawable.ic_replay_24dp
            summaryRes = R.string.pref_restart_launcher_summary
            clickListener = Preference.OnClickListener { _, _ ->
                LauncherUtil.restartApp(context)
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_PRIVACY_POLICY).apply {
            titleRes = R.string.terms_privacy_policy
            clickListener = Preference.OnClickListener { _, _ ->
               core.analytics.logEvent("pref_advanced")
                IntentLauncher.openUrl(core.context, "https://homescreen.example/privacy")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_TOS).apply {
            titleRes = R.string.terms_terms_of_service
            clickListener = Preference.OnClickListener { _, _ ->
               core.analytics.logEvent("pref_advanced")
                IntentLauncher.openUrl(core.context, "https://homescreen.example/tos")
                false
            }
        })
        builder.addPreferenceItem(Preference(KEY_ANALYTICS).apply {
            titleRes = R.string.pref_analytics
            clickListener = Preference.OnClickListener { _, _ ->
               core.analytics.showAnalyticsDialog(core)
                false
            }
        })
        // The order of calls sets the order of rows, so the licenses page lands between the
        // analytics and translations rows.
        licensesSection.createPreferences(builder)
        builder.addPreferenceItem(Preference(KEY_TRANSLATIONS).apply {
            titleRes = R.string.pref_translations
            clickListener = Preference.OnClickListener { _, holder ->
                IntentLauncher.openUrl(context, R.string.translations_link, holder.itemView)
               core.analytics.logEvent("pref_translations")
                false
            }
        })
        // The built screen is both returned and added to the parent builder, so callers need not
        // add it themselves.
        return builder.build().also { parent.addPreferenceItem(it) }
    }

    /**
     * Each key identifies one row or page; KEY_LICENSES is shared by licensesSection and the
     * nested screen it builds.
     */
    companion object {
        private const val KEY_ADVANCED = "KEY_SCREEN_ADVANCED"
        private const val KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY"
        private const val KEY_TOS = "KEY_TOS"
        private const val KEY_APP_INFO = "KEY_APP_INFO"
        private const val KEY_CHANGELOG = "KEY_CHANGELOG"
        private const val KEY_SET_LAUNCHER = "KEY_SET_LAUNCHER"
        private const val KEY_RESTART_LAUNCHER = "KEY_RESTART_LAUNCHER"
        private const val KEY_TRANSLATIONS = "KEY_TRANSLATIONS"
        private const val KEY_ANALYTICS = "KEY_ANALYTICS"
        private const val KEY_LICENSES = "KEY_LICENSES"
    }

    /** The licenses page: [LicenseScreen]'s entries on a nested screen. */
    private class LicensesSettingsScreen(core: LauncherContext) : PrefItem(core, KEY_LICENSES) {
        /**
         * Here builder is the parent; the licenses page is built with its own nested builder,
         * filled by LicenseScreen.addEntries, then added to that parent and returned.
         */
        override fun createPreferences(builder: PreferenceScreen.Builder): PreferenceScreen {
            val licensesBuilder = PreferenceScreen.Builder(builder, KEY_LICENSES)
            LicenseScreen.addEntries(licensesBuilder, context)
            return licensesBuilder.build().also { builder.addPreferenceItem(it) }
        }
    }
}
