package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import app.purchase.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [continuation] with the outcome of acknowledging [purchase].
 */
internal class AcknowledgeListener(
        private val continuation: CancellableContinuation<Unit>,
        private val model: PurchaseModel,
        private val purchase: Purchase
) : AcknowledgePurchaseResponseListener {

    /**
     * Resumes the continuation if the response code of [billingResult] is
     * [BillingClient.BillingResponseCode.OK]. For any other response code the failure is reported
     * and the continuation is resumed with a [PVException] that wraps a [BRException] of the
     * BillingResult.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // Only OK resumes normally and returns early; every other code falls through to the shared
        // failure path below, after this branch has done any extra per-code handling.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                model.refresh()
                continuation.resume(Unit)
                return
            }
            // A dropped service connection is additionally recorded on the repository before the
            // common failure report.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> model.repository.trackFailure()
            // These codes get no extra logging here; they are still reported and fail the
            // continuation below.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> Unit
            else -> BRException(billingResult).logException()
        }

        val ex = BRException(billingResult)
        LauncherUtils.logException(ex, "Acknowledgment failed")
        // Retryable response codes map to 0 and all others to 6, so callers can tell whether a
        // retry may succeed.
        continuation.resumeWithException(
                PVException(if (ex.hasRetryableCode()) 0 else 6,
                        PurchaseHolder(purchase), BRException(billingResult))
        )
    }
}
