/*
 * Hands the wizard's favorites step over as a screen; each nextScreen call builds a new favorites
 * picker bound to the same model.
 */
package shared

import app.purchase.AddToFavoritesAction
import app.purchase.BaseScreen
import app.purchase.SetupWizardViewModel
import dralalio.launcher.dialog.DialogHost

/**
 * The setup wizard's step after its intro dialog: the favorites picker, which completes [model]
 * when the user confirms the favorites.
 */
class ProceedRequest(private val host: DialogHost, private val model: SetupWizardViewModel) {
    fun nextScreen(): BaseScreen = AddToFavoritesAction(host.launcherContext, model)
}
