/*
 * Sets up a confirm dialog builder as a notice that a purchase failed: it gives a title, a
 * no-server-connection message and a single okay button.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog

object PurchaseErrorHandler : ((ConfirmDialog.DialogBuilder) -> Unit) {

    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        with(builder) {
            setTitleRes(R.string.purchase_not_completed)
            setMessageRes(R.string.error_no_server_connection)
            setPositiveButtonRes(R.string.button_okay)
        }
    }
}
