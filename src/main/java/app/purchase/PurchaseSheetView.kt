/*
 * Shows a subscription sheet from the purchase_sheet_sub layout and wires its two buttons to the
 * owning PurchaseProActivity.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

internal class PurchaseSheetView(activity: PurchaseProActivity) : AbstractProPromotion(activity, R.layout.purchase_sheet_sub) {
    /**
     * Only the primary button's text is set here; the secondary button keeps its layout text.
     */
    override fun showButtons(restoreButtonLabel: CharSequence, buttonLabel: CharSequence) {
        primaryButton.visibility = View.VISIBLE
        secondaryButton.visibility = View.VISIBLE
        primaryButton.text = buttonLabel
        primaryButton.setOnClickListener {
            activity.launchSubscriptionFlow()
        }
        // Re-queries existing purchases instead of starting a new one.
        secondaryButton.setOnClickListener {
            activity.queryPurchases()
        }
    }
}
