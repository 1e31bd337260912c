/*
 * Builds the root settings screen from four section objects, which are also exposed as children.
 * The title stays plain for pro users and otherwise gets the free-version name appended. The
 * sections, a purchase row and a help row are added in a fixed order, which is the order the rows
 * appear. buildScreen runs createPreferences against a fresh builder and wraps the result in a
 * PreferencesAdapter.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.settings.SettingsViewModelOwner
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.util.IntentLauncher

class RootSettingsScreen (
    fk: LauncherContext,
) : PrefItem(fk, "KEY_SCREEN_ROOT") {
    private val appearanceSection = FeaturesPreferenceScreen(fk)
    private val lookSection = LookSettingsScreen(fk)
    private val aboutSection = CommunityPreference(fk)
    private val advancedSection = AdvancedSettingsScreen(fk)

    override val children: List<PrefItem> =
        listOf(appearanceSection, lookSection, aboutSection, advancedSection)

    fun buildScreen(): PreferencesAdapter {
        // createPreferences adds the nested screen to this throwaway builder and also returns it,
        // and only the returned screen reaches the adapter.
        val screen = createPreferences(PreferenceScreen.Builder(context))
        val prefScreen = PreferencesAdapter(screen)
        return prefScreen
    }

    override fun createItem(host: SettingsViewModelOwner, callback: SettingsScreen.ChildEvent): SettingsScreen {
        return SettingsScreen(host, callback)
    }

    override fun createPreferences(prefScreen: PreferenceScreen.Builder): PreferenceScreen {
        // The nested screen is keyed by this item's key, under the outer builder passed in.
        val screen = PreferenceScreen.Builder(prefScreen, key)

        val screenTitle = context.getString(R.string.pref_title)
        // For non-pro users the title and the free-version name are joined through the
        // concatenation_dot format string.
        screen.title = (
            if (core.storage.proStatus.isPro)
                screenTitle
            else context.getString(
                R.string.concatenation_dot,
                screenTitle,
                context.getText(R.string.free_version_name),
            )
        )
        // The root is never shown as a row, so the builder (which has no enabled state) stays as it is.

        appearanceSection.createPreferences(screen)

        lookSection.createPreferences(screen)

        val nupopref = Preference("KEY_NIAGARA_PRO").apply {
            // Title, summary and click action all come from the same purchase item, so the row's
            // text always matches what a click does.
            val purchaseItem = core.storage.buildPurchaseItem(true)
            title = purchaseItem.getTitle()
            summary = purchaseItem.getSummary()
            iconRes = R.drawable.ic_niagara_outlined_with_spark

            // The wrapper forwards the click to the purchase item's action.
            clickListener = ItemClickListener(purchaseItem.getAction())
        }
        screen.addPreferenceItem(nupopref)

        Preference("KEY_HELP").apply {
            titleRes = R.string.pref_category_help
            iconRes = R.drawable.ic_help_24dp

            // A click opens the fixed help address through IntentLauncher and does nothing else.
            clickListener = (object : Preference.OnClickListener {
                override fun onClick(
                    preference: Preference,
                    holder: PreferencesAdapter.ViewHolder
                ): Boolean {
                    val url = "https://help.app.example"
                    IntentLauncher.openUrl(context, url)
                    return false
                }
            })
        }.also(screen::addPreferenceItem)

        // The about and advanced sections come after the purchase and help rows, and so are listed
        // below them.
        aboutSection.createPreferences(screen)

        advancedSection.createPreferences(screen)

        // The built screen is added to the caller's builder and also returned, so buildScreen can
        // hand it to the adapter.
        val screen1 = screen.build()
        prefScreen.addPreferenceItem(screen1)
        return screen1
    }
}
