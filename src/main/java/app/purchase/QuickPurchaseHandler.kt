package app.purchase

import android.view.View
import dralalio.launcher.ui.DialogHostActivity
import dralalio.launcher.util.BRException
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * Opens the purchase flow for the given [purchases] and afterwards ProActivity.
 */
private class QuickPurchaseHandler(
        private val model: PurchaseModel,
        private val purchases: List<PurchaseRecord>,
        private val viewRef: WeakReference<View>
) {

    /**
     * Launches a quick purchase by querying for the necessary SKU details and then launching the
     * flow for the first of them.
     *
     * ProActivity is opened afterwards, also when a [BRException] was thrown, so the user can
     * still attempt the purchase normally. If the activity behind [activityRef] has been cleared
     * by the Garbage Collector, neither the flow nor ProActivity is opened.
     */
    fun launchQuickPurchase(activityRef: WeakReference<DialogHostActivity>) {
        model.coroutineScope.launch {
            try {
                val skuDetailsList = model.querySkuDetails(purchases, true)
                // ensure activityRef isn't null before proceeding
                val activity = activityRef.get() ?: return@launch
                // An empty result launches no flow but still falls through to open ProActivity.
                if (skuDetailsList.isNotEmpty()) {
                    model.launchPurchaseFlow(activity, skuDetailsList.first())
                }
            } catch (ex: BRException) {
                // ProActivity is opened below anyway
            }

            // Reached both after success and after a swallowed BRException, so the user always
            // lands on ProActivity.
            model.openProActivity(viewRef.get())
        }
    }
}
