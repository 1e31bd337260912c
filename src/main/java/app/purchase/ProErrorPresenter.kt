/*
 * Shows a no-network error in the purchase sheet, keeping the progress circle and text visible
 * and, when the feature flag allows, a retry button that calls the supplied RetryPolicy.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.FeatureFlags

class ProErrorPresenter(activity: PurchaseProActivity, private val listener: RetryPolicy) : PurchaseSheet(activity) {

    override fun bindContent() {
        progressCircle.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
        progressText.text = activity.getText(R.string.error_no_network)
        // Without the flag the button's visibility is left as it was.
        if (FeatureFlags.showRetryButton) {
            primaryButton.visibility = View.VISIBLE
            primaryButton.text = activity.getText(R.string.error_no_network_button)
            primaryButton.setOnClickListener { listener.retry() }
        }
    }
}
