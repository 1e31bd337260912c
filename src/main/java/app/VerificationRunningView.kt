/*
 * Binds the waiting sheet: only a progress circle and a fixed message are made visible here, and
 * no button is, so there is nothing to press while the check runs.
 */
package app

import android.view.View
import app.purchase.PurchaseSheet
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/** Shown while a purchase is being checked with the server. */
class VerificationRunningView(activity: PurchaseProActivity) : PurchaseSheet(activity) {

    override fun bindContent() {
        progressCircle.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
        progressText.text = activity.getText(R.string.pro_verification_running)
    }
}
