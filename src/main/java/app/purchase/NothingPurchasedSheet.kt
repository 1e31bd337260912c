/*
 * Sets up the promotion sheet shown when nothing has been purchased. Both buttons are made visible
 * and given their labels. The primary button starts the subscription flow on the hosting activity,
 * and the secondary button starts the resubscribe flow. A help button opens a fixed help page URL.
 * An info line about a price increase is shown only when the activity asks for it.
 */
package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.IntentLauncher

class NothingPurchasedSheet(
    activity: PurchaseProActivity
) : AbstractProPromotion(
    activity = activity,
    sheetResource = R.layout.purchase_sheet_nothing_purchased
) {

    override fun showButtons(secondaryText: CharSequence, primaryText: CharSequence) {
        val primaryButton = primaryButton.apply {
            visibility = View.VISIBLE
        }
        val secondaryButton = secondaryButton.apply {
            visibility = View.VISIBLE
        }
        primaryButton.text = primaryText
        secondaryButton.text = secondaryText

        primaryButton.setOnClickListener { activity.launchSubscriptionFlow() }
        secondaryButton.setOnClickListener { activity.launchResubscribeFlow() }
        promotionLayout.findViewById<View>(R.id.help_button).setOnClickListener {
            IntentLauncher.openUrl(activity, "https://help.homescreen.example/article/10-purchase-help")
        }

        if (activity.shouldShowPriceIncreaseNotice()) {
            promotionLayout.findViewById<TextView>(R.id.info_text_view).apply {
                visibility = View.VISIBLE
                setText(R.string.purchase_price_increase_after_early_access)
            }
        }
    }
}
