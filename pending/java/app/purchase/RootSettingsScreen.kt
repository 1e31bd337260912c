package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.settings.SettingsHost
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

    fun buildScreen(): SettingsAdapter {
        val prefScreen = SettingsAdapter()
        // Builds the whole tree into a fresh adapter. populateScreen also adds the built host to
        // the builder it is given.
        val screen = populateScreen(PreferenceHost.Builder(context))
        prefScreen.addHost(screen)
        return prefScreen
    }

    override fun createPage(host: SettingsHost, callback: SettingsPage.Callback): SettingsPage {
        return SettingsPage(host, callback, isRoot = true)
    }

    override fun populateScreen(prefScreen: PreferenceHost.Builder): PreferenceHost {
        val screen = PreferenceHost.Builder(prefScreen, key)

        val screenTitle = context.getString(R.string.pref_title)
        // Non-pro users see the title joined with the free version name through the
        // concatenation_dot format.
        screen.setTitle(
            if (core.historyShown.getProStatus().isPro())
                screenTitle
            else context.getString(
                R.string.concatenation_dot,
                screenTitle,
                context.getText(R.string.free_version_name),
            )
        )
        screen.setEnabled(false)

        // Items appear on the root page in the order they are added here. The pro and help entries
        // sit between the look and about sections.
        appearanceSection.populateScreen(screen)

        lookSection.populateScreen(screen)

        // Title and summary come from the purchase item when the screen is populated, so they
        // reflect the pro status at that moment.
        val nupopref = Preference("KEY_NIAGARA_PRO").apply {
            val purchaseItem = core.historyShown.buildPurchaseItem(true)
            title = purchaseItem.title
            summary = purchaseItem.summary
            setIcon(R.drawable.ic_niagara_outlined_with_spark)

            setOnClickListener(ItemClickListener(purchaseItem))
        }
        screen.add(nupopref)

        Preference("KEY_HELP").apply {
            setTitle(R.string.pref_category_help)
            setIcon(R.drawable.ic_help_24dp)

            setOnClickListener(object : Preference.ClickListener {
                override fun onClick(
                    preference: Preference,
                    holder: SettingsAdapter.ViewHolder
                ): Boolean {
                    val url = "https://help.app.example"
                    IntentLauncher.openUrl(context, url)
                    // Returns false, as ItemClickListener does.
                    return false
                }
            })
        }.also(screen::add)

        aboutSection.populateScreen(screen)

        advancedSection.populateScreen(screen)

        // The built host is added to the outer builder and is also returned.
        val screen1 = screen.build()
        prefScreen.add(screen1)
        return screen1
    }
}
