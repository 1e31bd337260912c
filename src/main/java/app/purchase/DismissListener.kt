/*
 * As a function object it fits any sheet click handler; the tapped view is ignored.
 */
package app.purchase

import android.view.View
import dralalio.launcher.dialog.SimpleSheetDialog

/** A sheet button that only closes its sheet. */
object DismissListener : (SimpleSheetDialog, View) -> Unit {
    override fun invoke(dialog: SimpleSheetDialog, view: View) = dialog.dismiss()
}
