/*
 * Defines the Look settings section: a nested preference screen with entries for background
 * colour, font, icon pack and hiding desktop labels, and a page with a live preview. Shared
 * preference changes reach the section through its listener method and are passed on as
 * single-delivery events on changedKeys, which the page observes. The entries that open dialogs
 * hand the work to launcher services instead of storing values themselves.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.icon.IconPackModel
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.util.SingleLiveEvent
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.helpers.pref
import de.Maxr1998.modernpreferences.helpers.switch

/**
 * The Look section: how the home page looks: its background colour (light or dark theme), its font
 * and its labels. Its page is a [LookSettingsFragment] with a live preview, which follows
 * the keys this section reports in [changedKeys].
 */
class LookSettingsScreen(core: LauncherContext) : PrefItem(core, KEY_SCREEN_LOOK), LookSettingsScreenModel {

    /**
     * The preference keys changed, each told once: a page opened later is not told again of a key
     * (a font change rebuilds the page, which would otherwise rebuild itself again).
     */
    override val changedKeys = SingleLiveEvent<String>()

    /**
     * Each opening gets a new fragment, built from the view model owner and the child event.
     */
    override fun createItem(vm: SettingsViewModelOwner, event: SettingsScreen.ChildEvent): SettingsScreen =
        LookSettingsFragment(vm, event)

    override fun createPreferences(builder: PreferenceScreen.Builder): PreferenceScreen {
        // The nested builder takes the section's key, and the built screen is added to the parent
        // builder before it is returned, so the caller gets the same screen that was registered.
        val screen = PreferenceScreen.Builder(builder, key).apply {
            titleRes = R.string.pref_category_look
            summaryRes = R.string.pref_category_look_summary
            iconRes = R.drawable.ic_brush_24dp

            pref(KEY_BACKGROUND_COLOR) {
                titleRes = R.string.pref_background_color_mode
                clickListener = Preference.OnClickListener { _, _ ->
                    // The theme's dialog recreates the window that shows it, which the component
                    // hands over here.
                    core.platform.observe { core.dbUpdater.showBackgroundColorDialog(it) }
                    false
                }
            }

            pref(KEY_FONT) {
                titleRes = R.string.pref_font
                // The font name is read when the screen is built, so it shows the font that was
                // current at that time.
                summary = core.textManager.getFontDisplayName()
                clickListener = Preference.OnClickListener { _, _ ->
                    core.textManager.showFontSettings(core)
                    false
                }
            }

            // The launcher-wide icon pack: its sheet sets ICON_PACK_PACKAGE, which the page's preview follows.
            pref(KEY_ICON_PACK) {
                titleRes = R.string.icon_pack_title
                clickListener = Preference.OnClickListener { _, _ ->
                    core.dialogManager.replaceDialog(IconPackModel.create(core, null))
                    false
                }
            }

            // A plain stored switch: the boolean lives under this key and reads as false until it
            // is first toggled.
            switch("dralalio.launcher.key.HIDE_DESKTOP_LABELS") {
                titleRes = R.string.pref_hide_desktop_labels
                defaultValue = false
            }
        }.build()
        builder.addPreferenceItem(screen)
        return screen
    }

    override fun onSharedPreferenceChanged(p: SharedPreferences?, s: String?) {
        // A null key has nothing to report and is dropped.
        if (s != null) changedKeys.setEventValue(s)
    }

    companion object {
        const val KEY_SCREEN_LOOK = "KEY_SCREEN_LOOK"
        const val KEY_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR"
        const val KEY_FONT = "KEY_FONT"
        const val KEY_ICON_PACK = "KEY_ICON_PACK"
    }
}
