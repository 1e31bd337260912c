/*
 * Fills the resubscribe purchase sheet: a header and two buttons whose labels the caller passes in
 * and whose taps start one of the activity's two purchase flows.
 */
package app

import android.view.View
import app.purchase.AbstractProPromotion
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/**
 * Offered to a former subscriber: subscribe again ([BillingConfig.iapSku], the primary button) or
 * take the regular subscription.
 */
class ResubscribeView(activity: PurchaseProActivity, private val billingConfig: BillingConfig) :
    AbstractProPromotion(activity, R.layout.purchase_sheet_sub) {

    /**
     * Each call sets the header, both labels and both listeners again, so repeated calls replace
     * the earlier taps rather than adding to them.
     */
    override fun showButtons(button1Label: CharSequence, button2Label: CharSequence) {
        headerText.visibility = View.VISIBLE
        headerText.setText(R.string.pro_resubscribe_header)
        primaryButton.visibility = View.VISIBLE
        secondaryButton.visibility = View.VISIBLE
        primaryButton.text = button1Label
        secondaryButton.text = button2Label
        primaryButton.setOnClickListener { activity.launchResubscribeFlow() }
        secondaryButton.setOnClickListener { activity.launchSubscriptionFlow() }
    }
}
