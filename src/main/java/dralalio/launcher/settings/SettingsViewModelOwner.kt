/*
 * Two interfaces that let a settings page reach its window: the owner exposes the view model and
 * the navigator, and the navigator's recreate takes the event of the page to build again.
 */
package dralalio.launcher.settings

import app.purchase.SettingsScreen
import dralalio.launcher.dialog.DialogHost

/**
 * What a settings page ([SettingsScreen]) needs from the window that shows it: the dialog host's
 * container and activity, the model that holds the page now shown, and the navigator that rebuilds
 * a page.
 */
interface SettingsViewModelOwner : DialogHost {
    val viewModel: SettingsViewModel

    val navigator: SettingsNavigator
}

/** Rebuilds the page of [event] in place (after a change that its views cannot follow, a font). */
interface SettingsNavigator {
    fun recreate(event: SettingsScreen.ChildEvent)
}
