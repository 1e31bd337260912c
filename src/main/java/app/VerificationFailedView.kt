/*
 * Binds the failed-verification sheet: a message, a retry button that asks the launcher storage to
 * refresh, and a help button that opens the purchase help page through IntentLauncher.
 */
package app

import android.view.View
import app.purchase.PurchaseSheet
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.IntentLauncher

/**
 * Shown when the server did not confirm a purchase: check again, or open the purchase help.
 */
class VerificationFailedView(activity: PurchaseProActivity, private val billingConfig: BillingConfig) :
    PurchaseSheet(activity) {

    override fun bindContent() {
        progressText.visibility = View.VISIBLE
        progressText.text = activity.getText(R.string.pro_verification_failed)
        primaryButton.visibility = View.VISIBLE
        primaryButton.text = activity.getText(R.string.pro_verification_retry)
        // Retry only calls the storage refresh; this sheet changes nothing itself, so what shows
        // next comes from whatever the refresh leads to.
        primaryButton.setOnClickListener { activity.launcherContext.storage.refresh() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = activity.getText(R.string.pro_purchase_help)
        secondaryButton.setOnClickListener {
            IntentLauncher.openUrl(activity, "https://help.homescreen.example/article/10-purchase-help")
        }
    }
}
