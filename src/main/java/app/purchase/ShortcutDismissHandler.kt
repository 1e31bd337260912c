/*
 * Sheet-dialog callback that ignores the view and calls openDownloadPage with null through the
 * dialog's navigator session tracker.
 */
package app.purchase

import android.view.View
import dralalio.launcher.dialog.SimpleSheetDialog

object ShortcutDismissHandler : ((SimpleSheetDialog, View) -> Unit) {

    override fun invoke(dialog: SimpleSheetDialog, view: View) {
        dialog.navigator.sessionTracker.openDownloadPage(null)
    }
}
