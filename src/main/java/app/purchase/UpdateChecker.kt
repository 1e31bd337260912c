/*
 * Decides whether the launcher is outdated and builds tip cards for three channel kinds: setting
 * the default home app, updating, and a changelog. At construction the class registers itself with
 * the result holder and asks the channel manager for a changelog tip. Each scroll can trigger an
 * update check, at most once every six hours. The check stores its result in updateAvailable and
 * re-sends the default-launcher and update tips. The channel manager then calls shouldShowTutorial
 * to decide visibility and createTutorialCard to build each card, whose actions open home
 * settings, the store or a download page, or a changelog dialog.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.savesystem.RemoteConfigStore
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Performs update checks and provides the tip cards for the default launcher,
 * the update reminder and the changelog.
 */
class UpdateChecker(private val launcher: ServiceContainer)
    : ModelObserver, HomeCommandDispatcher.HomeListener {

    private val context: Context = launcher.context
    private val notifier: ChannelManager = launcher.channelManager
    private val settings: RemoteConfigStore = launcher.remoteConfig

    /**
     * Zero means no check has run yet, so the first onScrolled always runs needsUpdate.
     */
    private var lastCheckTime = 0L
    /**
     * Cached result of the last needsUpdate run, read by shouldShowTutorial for the update tip; it
     * stays false until the first scroll-triggered check.
     */
    var updateAvailable = false
        private set

    init {
        launcher.platform.resultHolder.addListener(this)
        notifier.sendTutorial(ChannelKind.CHANGELOG, this)
    }

    /**
     * Checks whether this build is outdated, based on fixed expiry dates
     * and the remotely configured minimum and blacklisted versions.
     */
    private fun needsUpdate(): Boolean {
        // The three checks run in order and the first hit returns true; a NumberFormatException in
        // the blacklist check is only logged, so the method then returns false.
        val currentMillis = System.currentTimeMillis()
        val firstReleaseApk = LauncherApplication.isInitialized
        if (!firstReleaseApk) {
            // When isInitialized is false, passing this fixed cutoff, compared against epoch
            // milliseconds, forces an update regardless of remote config.
            if (currentMillis > 1614424158473) {
                return true
            }
        }
        val minVersion = getMinVersion()
        // Without a remote minimum version a second fixed cutoff applies; with one, only the
        // version comparison decides, e.g. a minimum of 402 against VERSION_CODE 401 returns true.
        if (minVersion == null) {
            if (currentMillis > 1609164672473) {
                return true
            }
        } else {
            if (VERSION_CODE < minVersion) {
                return true
            }
        }
        val blacklisted = getBlacklistedVersions()
        if (!blacklisted.isNullOrEmpty()) {
            try {
                // The list is split on commas only, so "399,401" matches 401, while "399, 401"
                // makes " 401".toInt() throw and lands in the catch.
                if (blacklisted.split(",").map {
                            it.toInt()
                        }.contains(VERSION_CODE)) {
                    return true
                }
            } catch (e: NumberFormatException) {
                ErrorHandler.logError(e)
            }
        }
        return false
    }

    // Property getters
    private fun getBlacklistedVersions() : String? {
        return settings.getString(KEY_BLACKLISTED_VERSIONS)
    }

    private fun getMinVersion() : Long? {
        return settings.getLong(KEY_MIN_VERSION)
    }

    private fun saveChangelogVersion() {
        launcher.prefs.edit {
            putInt(KEY_CHANGELOG_VERSION_CODE, VERSION_CODE)
        }
    }

    private fun hasNewerChangelog(forVersion: Int) : Boolean {
        // The stored code defaults to VERSION_CODE, so on a fresh install 401 < 400 is false and
        // no changelog tip shows. It shows only when a previously saved value is below forVersion,
        // and saveChangelogVersion writes 401 to stop it.
        return launcher.prefs.getInt(KEY_CHANGELOG_VERSION_CODE, VERSION_CODE) < forVersion
    }

    private fun tryOpenInStore(v: View?) : Boolean {
        // Only an activity from the Play Store package is used. The first match is launched with
        // an explicit component, the view's screen bounds and launch animation options.
        val intent = LauncherUtil.getMarketIntent(context, "dralalio.launcher")
        context.packageManager
                .queryIntentActivities(intent, 0).forEach {
                    if (it.activityInfo.applicationInfo.packageName == GOOGLE_PLAY_PACKAGE) {
                        val activityInfo = it.activityInfo
                        intent.component = ComponentName(activityInfo.applicationInfo.packageName,
                                activityInfo.name)
                        intent.addLaunchFlags()
                        intent.sourceBounds = v?.screenBounds()
                        val options = ViewAnimations.makeLaunchOptions(v)
                                ?: ViewAnimations.makeDefaultLaunchOptions(context)
                        try {
                            context.startActivity(intent, options)
                        } catch (e: ActivityNotFoundException) {
                            ErrorHandler.showActivityNotFound(context)
                        } catch (e: Exception) {
                            ErrorHandler.showErrorAndLog(context, e)
                        }
                        // Returns true even when startActivity failed, because the error has
                        // already been shown, so openDownloadPage does not fall back to the
                        // browser.
                        return true
                    }
                }
        // No Play Store handler was found; the caller falls back to a download link.
        return false
    }

    // Observers
    override fun shouldShowTutorial(kind: ChannelKind) = when (kind) {
        // Any kind other than these three throws, so this observer must only be asked about the
        // kinds it supports.
        ChannelKind.DEFAULT_LAUNCHER ->
            !LauncherUtil.isDefaultHomeApp(launcher.context)
        ChannelKind.UPDATE_LAUNCHER ->
            updateAvailable
        ChannelKind.CHANGELOG ->
            hasNewerChangelog(400)
        else -> throw SwitchCaseException(kind)
    }

    override fun onTouchBlockedChanged() {
    }

    override fun createTutorialCard(handle: Fingerprint.Data) = when (handle.model().kind()) {
        ChannelKind.DEFAULT_LAUNCHER -> Fingerprint(
                handle=handle,
                actionTextValue = String.format(
                        context.resources.getString(R.string.whichHomeApplicationNamed),
                        context.getString(R.string.app_name_untranslated)),
                actionDrawableResId = R.drawable.ic_home_24dp,
                onAction = { fp, v ->
                    if (!LauncherUtil.isDefaultHomeApp(context)) {
                        // After opening home settings, polls up to ten times at two-second
                        // intervals (about 20 seconds) and re-sends the tip after each wait, so
                        // the card can refresh once the user picks a home app. The loop ends early
                        // when this app is already the default.
                        val launcherContext = handle.launcher
                        LauncherUtil.openHomeSettings(launcherContext)
                        launcherContext.launch {
                            for (i in 0 until 10) {
                                if (LauncherUtil.isDefaultHomeApp(context)) {
                                    break
                                }
                                delay(2000)
                                launcherContext.channelManager.sendTutorial(fp.channel(), this@UpdateChecker)
                            }
                        }
                    }
                }
        )
        ChannelKind.UPDATE_LAUNCHER -> Fingerprint(
                handle=handle,
                titleResId = R.string.update_prompt_title,
                actionTextResId = R.string.update_prompt_positive,
                actionDrawableResId = R.drawable.ic_get_app_24dp,
                onAction = { _, v ->
                    openDownloadPage(v)
                }
        )
        ChannelKind.CHANGELOG -> Fingerprint(
                handle=handle,
                titleResId = R.string.pref_changelog_font_update_title,
                actionTextResId = R.string.button_more,
                actionDrawableResId = R.drawable.ic_flare_24dp,
                onAction = { _, _ ->
                    launcher.dialogManager.showDialog {
                        setTitleRes(R.string.pref_changelog_font_update_title)
                        // Plays the font animation tinted with the theme color
                        setTheme(R.layout.dialog_content_animation) { dialog, view ->
                            dialog.launch {
                                // Waits 600 ms inside the dialog's scope before locating and
                                // starting the animation.
                                delay(600)
                                val animationView: LottieAnimationView = view.findViewById(R.id.animation_view)
                                val primary = dialog.host.dialogManager.getThemeData(
                                        R.attr.onBackgroundColor)

                                val filter = SimpleColorFilter(primary)
                                // The "**" key path matches every layer, so the whole animation is
                                // tinted with the theme's onBackgroundColor.
                                animationView.addValueCallback(
                                        KeyPath("**"),
                                        LottieProperty.COLOR_FILTER) { filter }

                                animationView.setAnimation(R.raw.new_font_animation)
                                animationView.playAnimation()
                            }
                        }
                        setMessageRes(R.string.pref_changelog_font_update_message)
                        setButtonsRes(R.string.button_learn_more) { dialog, view ->
                            IntentLauncher.openUrl(
                                    dialog.host.dialogManager,
                                    "https://medium.com/p/3593149dbfbb",
                                    view)
                            // Both buttons record the current version code, so hasNewerChangelog
                            // turns false and the tip is not offered again.
                            saveChangelogVersion()
                        }
                        setPositiveButtonRes(R.string.button_dismiss) { _, _ ->
                            saveChangelogVersion()
                        }

                    }
                }
        )
        else -> throw SwitchCaseException(handle.model().kind())
    }

    // Functionality
    fun openDownloadPage(view: View?) {
        // The store is tried first; otherwise the remotely configured link is opened, or the
        // built-in releases address when that key is unset.
        if (tryOpenInStore(view)) {
            return
        }
        val downloadLink = launcher.remoteConfig
                .getString(KEY_EXTERNAL_DOWNLOAD) ?: DEFAULT_GITHUB

        IntentLauncher.openUrl(launcher.context, downloadLink)
    }

    override fun onScrolled(timestamp: Long) {
        // The interval is 1000*60*60*6 = 21,600,000 ms; scrolls within it leave updateAvailable
        // and both tips unchanged.
        val current = System.currentTimeMillis()

        // Check for update only every 6 hours
        if (current > lastCheckTime + (1000 * 60 * 60 * 6)) {
            lastCheckTime = current
            updateAvailable = needsUpdate()
                    // Both tips are re-sent after each check so their visibility follows the fresh
                    // updateAvailable and default-home status.
                    listOf(
                            ChannelKind.DEFAULT_LAUNCHER,
                            ChannelKind.UPDATE_LAUNCHER
                    ).forEach {
                        notifier.sendTutorial(it, this)
                    }
        }
    }

    companion object {
        /**
         * Compared with the remote minimum and blacklist, and stored as the last seen changelog
         * version.
         */
        private const val VERSION_CODE = 401
        private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"
        private const val DEFAULT_GITHUB = "https://github.com/example-dev/example-app/releases"
        private const val KEY_BLACKLISTED_VERSIONS = "blacklisted_versions"
        private const val KEY_MIN_VERSION = "min_version"
        private const val KEY_EXTERNAL_DOWNLOAD = "external_download_link"
        private const val KEY_CHANGELOG_VERSION_CODE = "dralalio.launcher.key.CHANGELOG_VERSION_CODE"
    }

}
