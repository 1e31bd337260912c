package app.purchase

import android.view.View
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.util.IntentLauncher

/**
 * Click handler that restarts the sheet's session tracker with no session argument.
 */
object ShortcutDismissHandler : ((SimpleSheetDialog, View) -> Unit) {

    override fun invoke(dialog: SimpleSheetDialog, view: View) {
        // Until the update checker (the component's sessionTracker) is in the build, the update
        // opens the app's store page.
        IntentLauncher.openUrl(view.context, "market://details?id=" + view.context.packageName, view)
    }
}
