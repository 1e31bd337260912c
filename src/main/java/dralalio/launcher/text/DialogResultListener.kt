/*
 * Callback for a sheet dialog's Boolean result that reloads fonts through the presenter.
 */
package dralalio.launcher.text

import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.dialog.SimpleSheetDialog

class DialogResultListener(private val settings: FontSettings, private val presenter: DialogPresenter<*>): (SimpleSheetDialog, Boolean) -> Unit {
    override operator fun invoke(dialog: SimpleSheetDialog, result: Boolean) {
        // A true result leaves the fonts alone, so only false starts the reload.
        if (!result) {
            settings.loadFontsAsync(presenter)
        }
    }
}
