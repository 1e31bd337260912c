/*
 * Keeps the launcher's theme choices (night mode, dark or light text over the wallpaper, black
 * dark theme) in SharedPreferences and turns them into AppCompat night modes, style resources and
 * summary labels. The constructor reads the stored modes and applies them at once. The dialogs and
 * the wallpaper check write new values, then re-run applyNightMode or updateDarkText and recreate
 * the home screen when the visible result changes. A DependencyRule value is held in a field and
 * two LiveData: wallpaperModeChanges always follows it and feeds colors(), while
 * wallpaperModeLiveData follows only while it still matches. Launching the wallpaper picker tries
 * a pinned package, then a chooser, then shows a toast.
 */
package app.purchase

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.Releasable
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * SharedPreferences keys. The two WALLPAPER_DARK flags hold the last wallpaper check's result; the
 * two MODE keys hold the user's choice.
 */
private const val PREF_USE_BLACK_AS_DARK_THEME = "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME"
private const val PREF_WALLPAPER_DARK_TEXT = "dralalio.launcher.key.WALLPAPER_DARK_TEXT"
private const val PREF_WALLPAPER_DARK_BACKGROUND = "dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND"
private const val PREF_WALLPAPER_ID = "dralalio.launcher.key.WALLPAPER_ID"
private const val PREF_DARK_TEXT_MODE = "dralalio.launcher.key.DARK_TEXT_MODE"
private const val PREF_DARK_BACKGROUND_MODE = "dralalio.launcher.key.DARK_BACKGROUND_MODE"

/**
 * Values stored under PREF_DARK_TEXT_MODE; a missing key reads as AUTO.
 */
private const val DARK_TEXT_MODE_AUTO = 0
private const val DARK_TEXT_MODE_LIGHT = 1
private const val DARK_TEXT_MODE_DARK = 2

/**
 * Values stored under PREF_DARK_BACKGROUND_MODE; AUTO_HYBRID is offered in the dialog only on a
 * light system.
 */
private const val DARK_BACKGROUND_MODE_AUTO = 0
private const val DARK_BACKGROUND_MODE_LIGHT = 1
private const val DARK_BACKGROUND_MODE_DARK = 2
private const val DARK_BACKGROUND_MODE_AUTO_HYBRID = 3

/**
 * Open so that create can return ModernThemeController, which may override onThemeUpdated and
 * showWallpaperSettings.
 */
open class ThemeController(private val launcher: DialogHost) : Releasable {

    private val context: Context = launcher.context
    private val prefs: SharedPreferences = launcher.prefs
    private val wallpaperManager: WallpaperManager
    private var wallpaperMode: DependencyRule
    private var useBlackAsDarkTheme: Boolean
    /**
     * Cached effective dark-text state, set only by updateDarkText; it must be recomputed after
     * the dark-text mode or the wallpaper flag changes, or the theme getters go stale.
     */
    private var darkText: Boolean = false

    /**
     * Only setWallpaperMode and applyWallpaperMode write these two; colors observes only
     * wallpaperModeChanges.
     */
    private val wallpaperModeLiveData = MutableLiveData<DependencyRule>()
    private val wallpaperModeChanges = MutableLiveData<DependencyRule>()

    /**
     * The stored choices are loaded before applyNightMode and updateDarkText run, so the default
     * night mode and darkText match the prefs from construction on.
     */
    init {
        wallpaperMode = DependencyRule.loadFromPrefs(prefs) ?: DependencyRule.defaultFor(context)
        useBlackAsDarkTheme = prefs.getBoolean(PREF_USE_BLACK_AS_DARK_THEME, false)
        wallpaperManager = WallpaperManager.getInstance(context)
        launcher.registerReleasable(this)
        applyNightMode()
        updateDarkText()
    }

    /**
     * The default reads the stored mode; showDarkTextDialog passes the new mode before saving it.
     * In AUTO the result is the stored wallpaper flag.
     */
    private fun updateDarkText(darkTextMode: Int = this.darkTextMode) {
        darkText = when (darkTextMode) {
            DARK_TEXT_MODE_AUTO -> isWallpaperDarkText
            DARK_TEXT_MODE_LIGHT -> false
            DARK_TEXT_MODE_DARK -> true
            else -> throw SwitchCaseException(darkBackgroundMode)
        }
    }

    private val isWallpaperDarkText: Boolean
        get() = prefs.getBoolean(PREF_WALLPAPER_DARK_TEXT, false)

    /**
     * WallpaperManager is consulted only when the admin-restricted flag is set; otherwise setting
     * is allowed.
     */
    private val isWallpaperSetAllowed: Boolean
        get() = if (FeatureFlags.isAdminRestricted) wallpaperManager.isSetWallpaperAllowed else true

    /**
     * Example: AUTO on a system that is neither light nor dark, with a dark wallpaper, gives
     * (false) || !true = false, so MODE_NIGHT_YES. AUTO_HYBRID on a light system with a dark
     * wallpaper gives (true && false) || false = false, also YES. With a light wallpaper the
     * result is NO, or FOLLOW_SYSTEM on a dark system.
     */
    private fun applyNightMode() {
        when (val darkBackgroundMode = darkBackgroundMode) {
            DARK_BACKGROUND_MODE_AUTO, DARK_BACKGROUND_MODE_AUTO_HYBRID -> {
                // Automatic modes go dark only when the wallpaper is dark
                val nightMode = if ((FeatureFlags.isLightSystem && darkBackgroundMode != DARK_BACKGROUND_MODE_AUTO_HYBRID)
                                || !isWallpaperDarkBackground) {
                    if (FeatureFlags.isDarkSystem)
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    else
                        AppCompatDelegate.MODE_NIGHT_NO
                } else
                    AppCompatDelegate.MODE_NIGHT_YES

                // The default night mode is process-wide in AppCompat and reaches every activity
                // using it.
                AppCompatDelegate.setDefaultNightMode(nightMode)
            }
            DARK_BACKGROUND_MODE_LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            DARK_BACKGROUND_MODE_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> throw SwitchCaseException(darkBackgroundMode)
        }
    }

    private val isWallpaperDarkBackground: Boolean
        get() = prefs.getBoolean(PREF_WALLPAPER_DARK_BACKGROUND, false)

    /**
     * The field is set first so the theme getters see the new value right away; apply() writes to
     * disk in the background.
     */
    private fun saveUseBlackAsDarkTheme(useBlack: Boolean) {
        useBlackAsDarkTheme = useBlack
        val editor = prefs.edit()
        editor.putBoolean(PREF_USE_BLACK_AS_DARK_THEME, useBlack)
        editor.apply()
    }

    /**
     * The AUTO label depends on the system flags: system label on a light system, hybrid label on
     * a dark one, automatic otherwise.
     */
    private fun getBackgroundColorLabel(darkBackgroundMode: Int) = context.getText(
            when (darkBackgroundMode) {
                DARK_BACKGROUND_MODE_AUTO_HYBRID -> R.string.background_color_hybrid
                DARK_BACKGROUND_MODE_AUTO -> if (FeatureFlags.isLightSystem)
                    R.string.background_color_system
                else if (FeatureFlags.isDarkSystem)
                    R.string.background_color_hybrid
                else
                    R.string.background_color_automatic
                DARK_BACKGROUND_MODE_LIGHT -> R.string.background_color_light
                DARK_BACKGROUND_MODE_DARK -> R.string.background_color_dark
                else -> throw SwitchCaseException(darkBackgroundMode)
            })

    private fun getTextColorLabel(darkTextMode: Int) = context.getText(
            when (darkTextMode) {
                DARK_TEXT_MODE_AUTO -> R.string.text_color_automatic
                DARK_TEXT_MODE_LIGHT -> R.string.text_color_light
                DARK_TEXT_MODE_DARK -> R.string.text_color_dark
                else -> throw SwitchCaseException(darkTextMode)
            })

    val detailsTheme: Int
        get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    fun getWallpaperManager(): WallpaperManager {
        return wallpaperManager
    }

    val darkTextMode: Int
        get() = prefs.getInt(PREF_DARK_TEXT_MODE, DARK_TEXT_MODE_AUTO)

    /**
     * Runs on the IO dispatcher. The real display size includes system decorations, and a failure
     * is only logged.
     */
    fun suggestWallpaperDimensions() {
        launcher.launch(Dispatchers.IO) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            windowManager.defaultDisplay.getRealSize(size)
            try {
                getWallpaperManager().suggestDesiredDimensions(size.x, size.y)
            } catch (e: Exception) {
                ErrorHandler.logError(e)
            }
        }
    }

    /**
     * In AUTO the current result is appended, e.g. the automatic label joined by concatenation_dot
     * to the dark label when darkText is true. Fixed modes show their label alone.
     */
    val textColorSummary: CharSequence
        get() {
            val darkTextMode = darkTextMode
            val label = getTextColorLabel(darkTextMode)
            return if (darkTextMode == DARK_TEXT_MODE_AUTO) {
                val subLabel = context.getString(if (darkText) R.string.text_color_dark else R.string.text_color_light)
                context.getString(R.string.concatenation_dot, label, subLabel)
            } else {
                label
            }
        }

    val settingsTheme: Int
        get() = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

    /**
     * Two flags pick one of four overlays: black or not, times dark text or not.
     */
    val themeOverlay: Int
        get() = if (useBlackAsDarkTheme) {
            if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText_Black else R.style.BaseHomeTheme_Extras_Colors_Black
        } else {
            if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText else R.style.BaseHomeTheme_Extras_Colors
        }

    val isDarkTextEnabled: Boolean
        get() = darkText

    /** The colour of text over the wallpaper: dark while dark text is on, else light. */
    val textColor: Int
        get() = ContextCompat.getColor(context, if (darkText) R.color.on_wallpaper_dark else R.color.on_wallpaper_light)

    /**
     * The black-theme label is appended to the mode label whenever that switch is on.
     */
    val backgroundColorSummary: CharSequence
        get() {
            var s: CharSequence = getBackgroundColorLabel(darkBackgroundMode)

            if (useBlackAsDarkTheme) {
                s = context.getString(R.string.concatenation_dot, s, context.getText(R.string.pref_use_black_as_dark_theme))
            }

            return s
        }

    val darkBackgroundMode: Int
        get() = prefs.getInt(PREF_DARK_BACKGROUND_MODE, DARK_BACKGROUND_MODE_AUTO)

    /**
     * When setting is blocked, a toast is shown and nothing is launched.
     */
    fun openWallpaperPicker(activity: Activity) {
        if (!isWallpaperSetAllowed) {
            Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
            return
        }
        // The offset extra is 1 in right-to-left layouts and 0 otherwise.
        val i = Intent(Intent.ACTION_SET_WALLPAPER)
                .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (ViewUtils.instance.isRtl) 1 else 0)

        val packageName = context.getString(R.string.wallpaper_picker_package)
        // The package is pinned only if the resource is non-empty and that package is installed;
        // otherwise any handler may answer.
        if (!TextUtils.isEmpty(packageName) && PackageUtils.isPackageInstalled(context.packageManager, packageName)) {
            i.setPackage(packageName)
        }
        i.setSourceBounds(getDisplayRect(activity))

        val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()
        // NEW_TASK is added because the start goes through the stored context rather than the
        // activity.
        try {
            context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
        } catch (e: ActivityNotFoundException) {
            try {
                // Clearing the package lets the chooser offer every handler of
                // ACTION_SET_WALLPAPER; if none exists, a toast is shown and the intent is logged.
                i.setPackage(null)
                context.startActivity(
                        Intent.createChooser(i, context.getString(R.string.wallpaper_button_text))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        options
                )
            } catch (e2: ActivityNotFoundException) {
                val msg = Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT)
                msg.show()
                ShortcutLogger.log("No activity found to handle %s", i.toString())
            }

        }

    }

    fun setWallpaperMode(wallpaperMode: DependencyRule) {
        // Worked out before the field changes. wallpaperModeLiveData is pushed the new value only
        // when it held the old field value, so a value set there through applyWallpaperMode is
        // kept.
        val needCopy = wallpaperModeLiveData.value == this.wallpaperMode
        this.wallpaperMode = wallpaperMode
        // wallpaperModeChanges always gets the new value, so colors updates even when
        // wallpaperModeLiveData does not.
        wallpaperModeChanges.setValue(wallpaperMode)
        if (needCopy) {
            applyWallpaperMode(wallpaperMode)
        }
    }

    fun applyWallpaperMode(wallpaperMode: DependencyRule) {
        // Equal values are skipped so observers are not notified twice; LiveData.setValue must be
        // called on the main thread.
        if (wallpaperMode != wallpaperModeLiveData.value) {
            wallpaperModeLiveData.setValue(wallpaperMode)
        }
    }

    protected open fun onThemeUpdated() {}

    /**
     * Called through the Releasable registration made in init; it only runs the onThemeUpdated
     * hook.
     */
    override fun release() {
        onThemeUpdated()
    }

    fun showWallpaperDialog(firstTime: Boolean) {
        WallpaperChecker(launcher, wallpaperManager, firstTime) { result ->
            val darkBackgroundChanged = isWallpaperDarkBackground != result.isDark
            val darkTextChanged = isWallpaperDarkText != result.isLight

            val editor = prefs.edit()
            editor.putInt(PREF_WALLPAPER_ID, result.wallpaperId)
            result.palette.saveTo(editor)
            if (darkBackgroundChanged) {
                editor.putBoolean(PREF_WALLPAPER_DARK_BACKGROUND, result.isDark)
            }
            if (darkTextChanged) {
                editor.putBoolean(PREF_WALLPAPER_DARK_TEXT, result.isLight)
            }
            // apply() updates the in-memory prefs at once, so applyNightMode and updateDarkText
            // below already read the new flags.
            editor.apply()

            if (darkBackgroundChanged) {
                applyNightMode()
            }
            if (darkTextChanged) {
                updateDarkText()
                // The home screen is recreated so it picks up the new overlay from themeOverlay.
                launcher.platform.resultHolder.recreateHome()
            }

            // Runs on every result, changed or not; setWallpaperMode decides whether
            // wallpaperModeLiveData follows.
            setWallpaperMode(result.palette)
        }
    }

    fun showDarkTextDialog() {
        // Captured when the dialog opens and compared with the choice when it closes.
        val darkTextMode = darkTextMode
        val dialog = SelectionDialog<Int>(launcher as LauncherContext) { builder ->
            builder.setTitleRes(R.string.pref_on_wallpaper_color_mode)
            val modes = listOf(DARK_TEXT_MODE_AUTO, DARK_TEXT_MODE_LIGHT, DARK_TEXT_MODE_DARK)
            for (mode in modes) {
                builder.addRadioButton(mode, label = getTextColorLabel(mode))
            }
            builder.selectItem(darkTextMode)
            builder.onSelectionComplete { selection ->
                require(selection.size == 1)
                // Read before updateDarkText changes it. E.g. going from AUTO with a dark-text
                // wallpaper to DARK keeps darkText true, so nothing is recreated.
                val wasDarkText = isDarkTextEnabled

                val newDarkTextMode = selection.single()
                if (darkTextMode != newDarkTextMode) {
                    updateDarkText(newDarkTextMode)
                    val editor = prefs.edit()
                    editor.putInt(PREF_DARK_TEXT_MODE, newDarkTextMode)
                    editor.apply()
                    if (wasDarkText != isDarkTextEnabled) {
                        launcher.platform.resultHolder.recreateHome()
                    }
                }
            }
        }
        launcher.dialogManager.replaceDialog(dialog)
    }

    open fun showWallpaperSettings() {
        showWallpaperDialog(false)
    }

    fun getWallpaperMode(): DependencyRule {
        return wallpaperMode
    }

    /**
     * Forwards a tap at the given window point to the wallpaper as COMMAND_TAP.
     */
    fun sendWallpaperTap(windowToken: IBinder, point: Point) {
        wallpaperManager.sendWallpaperCommand(windowToken, WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)
    }

    /**
     * Sets x offset 0 and y offset 0.5 for the given window; any exception is swallowed.
     */
    fun setWallpaperOffsetsCenter(windowToken: IBinder) {
        try {
            wallpaperManager.setWallpaperOffsets(windowToken, 0f, 0.5f)
        } catch (e: Exception) {
            // ignored
        }

    }

    /** The home window's theme: the colours over the wallpaper (dark or light text, black background). */
    fun themeResId(): Int = themeOverlay

    /** The home window's token: the wallpaper behind it is centred. */
    fun setWindowToken(windowToken: IBinder) = setWallpaperOffsetsCenter(windowToken)

    /** The home toolbar's colours; the accent is the wallpaper's colour. */
    class Colors(private val toolbar: Int, private val text: Int, private val accent: Int) {
        fun toolbarColor() = toolbar
        fun textColor() = text
        fun accentColor() = accent
    }

    /**
     * Built on the first colors() call and seeded with the current field value, then updated by
     * each wallpaperModeChanges value. Toolbar and text colours come from fixed resources; only
     * the accent comes from mode.iconPack().
     */
    private val colors by lazy {
        MediatorLiveData<Colors>().apply {
            val update = { mode: DependencyRule ->
                value = Colors(ContextCompat.getColor(context, R.color.home_toolbar),
                        ContextCompat.getColor(context, R.color.home_toolbar_text), mode.iconPack())
            }
            update(wallpaperMode)
            addSource(wallpaperModeChanges) { update(it) }
        }
    }

    /** Follows every new wallpaper mode. */
    fun colors(): LiveData<Colors> = colors

    /**
     * Exposed as mutable, so callers can also write it directly.
     */
    fun getWallpaperModeLiveData(): MutableLiveData<DependencyRule> {
        return wallpaperModeLiveData
    }

    fun getLauncher(): DialogHost {
        return launcher
    }

    /**
     * A weak reference is held because the callback runs later, when the activity may be gone.
     */
    fun showBackgroundColorDialog(activity: WeakReference<out Activity>) {
        val darkBackgroundMode = darkBackgroundMode
        // Radio ids are 0 to 3, so the switch id -1 cannot clash with them in the selection.
        val dialog = SelectionDialog<Int>(launcher as LauncherContext) { builder ->
            builder.setTitleRes(R.string.pref_background_color_mode)
            builder.addRadioButton(DARK_BACKGROUND_MODE_AUTO, label = getBackgroundColorLabel(DARK_BACKGROUND_MODE_AUTO))
            if (FeatureFlags.isLightSystem) {
                builder.addRadioButton(DARK_BACKGROUND_MODE_AUTO_HYBRID, R.string.background_color_hybrid)
            }
            builder.addRadioButton(DARK_BACKGROUND_MODE_DARK, label = getBackgroundColorLabel(DARK_BACKGROUND_MODE_DARK))
            builder.addRadioButton(DARK_BACKGROUND_MODE_LIGHT, label = getBackgroundColorLabel(DARK_BACKGROUND_MODE_LIGHT))
            builder.selectItem(darkBackgroundMode)
            // The entry with id -1 is the "use black as dark theme" switch
            builder.addSwitch(-1, R.string.pref_use_black_as_dark_theme, summaryRes = R.string.pref_use_black_as_dark_theme_summary)
            if (useBlackAsDarkTheme) {
                builder.selectItem(-1)
            }
            builder.onSelectionComplete { selection ->
                val useBlack = selection.contains(-1)
                // A changed black setting is saved first. The home screen and the activity are
                // recreated only if the activity is still alive and in system dark mode, since the
                // black styles then show.
                if (useBlack != useBlackAsDarkTheme) {
                    saveUseBlackAsDarkTheme(useBlack)

                    val current = activity.get()
                    if (current != null && isSystemDarkMode(current)) {
                        launcher.platform.resultHolder.recreateHome()
                        current.recreate()
                    }
                }

                // The radio choice is the first entry other than the switch id; it is saved before
                // applyNightMode, which reads it back from prefs.
                val mode = selection.first { it != -1 }
                if (darkBackgroundMode != mode) {
                    val editor = prefs.edit()
                    editor.putInt(PREF_DARK_BACKGROUND_MODE, mode)
                    editor.apply()
                    applyNightMode()
                }
            }
        }
        launcher.dialogManager.replaceDialog(dialog)
    }

    companion object {
        fun create(launcher: DialogHost): ThemeController {
            // The feature flag decides between the subclass and this class.
            return if (FeatureFlags.isNewTheme) ModernThemeController(launcher) else ThemeController(launcher)
        }

        fun isSystemDarkMode(context: Context): Boolean {
            // An Application context is rejected by require, which throws
            // IllegalArgumentException. The check uses the uiMode night bits of the context's own
            // configuration.
            require(context !is Application)
            return context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        /** Whether the wallpaper was last found dark (the flag the wallpaper check stores). */
        fun isWallpaperDarkBackground(context: Context): Boolean =
            LauncherApplication.obtainAppComponent(context).prefs.getBoolean(PREF_WALLPAPER_DARK_BACKGROUND, false)

        /**
         * The source bounds for the picker cover the whole display from the origin, sized by the
         * activity's display metrics.
         */
        private fun getDisplayRect(activity: Activity): Rect {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
    }
}
