/*
 * Holds the state of the pro purchase screen and reduces it to one PurchaseState, which it reports
 * to the StateListener. start connects the billing manager, registers this object for its
 * callbacks and launches two coroutines on the activity: one fills the SKU details map and one
 * reads the free-trial flag, and both report the state again when they finish. openPurchaseDialog
 * checks the chosen SKU with a server request before it starts the billing flow. On connection or
 * billing errors it shows a waiting state, waits for the retry policy's backoff and opens the same
 * SKU again. Flags such as buying, waitingForConnection and selectedSku are shared by these
 * coroutines and computeState, and state reports must run on the main thread.
 */
package app.purchase

import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.MimeTypes
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Tracks the pro purchase state and drives the purchase flow of the [PurchaseProActivity]. */
class PurchaseHelper(
    private val appContainer: LauncherContext,
    private val stateListener: StateListener,
    private val activity: PurchaseProActivity,
    private val skuIds: List<String>,
    private val iapSkuIds: List<String>
) : BillingManager.PurchaseCallback, BillingManager.PurchaseListener {

    /**
     * computeState returns exactly one of these values, so when several conditions hold the one
     * checked first wins.
     */
    enum class PurchaseState {
        NONE,
        BUYING,
        SHOW_RESUBSCRIBE,
        SHOW_BUY_SUB,
        SHOW_BUY_ANY,
        SHOW_PRO_UNLOCKED,
        WAITING_FOR_CONNECTION,
        VERIFICATION_RUNNING,
        VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY
    }

    private val billingManager: BillingManager = appContainer.storage
    private val retryPolicy: RetryPolicy = appContainer.storage.retryPolicy
    /**
     * Keyed by SKU id and filled by loadSkuDetails; getSkuDetails returns this same instance, so
     * callers also see entries added later.
     */
    private val skuDetailsMap: HashMap<String, SkuDetails> = HashMap()
    /**
     * Read once, at construction, so later changes to the preference go unseen; it is true when
     * the preference is false or missing, and then computeState ends in SHOW_BUY_ANY.
     */
    private val onlySubPlans: Boolean =
        !appContainer.prefs.getBoolean("only_show_sub_plan", false)


    /**
     * Set when a purchase flow starts and cleared on errors or when a pending purchase is
     * reported; it only shows as BUYING when no earlier check in computeState applies.
     */
    private var buying: Boolean = false

    /** the last selected plan, opened again after a retry */
    private var selectedSku: String? = null
    /**
     * When true, computeState returns SHOW_BUY_ANY before it looks at the pro status flags.
     */
    private var proPending: Boolean = false

    /**
     * True while a backoff is running; computeState then returns WAITING_FOR_CONNECTION.
     */
    private var waitingForConnection: Boolean = false

    /**
     * Set only once the map holds at least one entry; after that, loadSkuDetails returns early.
     */
    private var skuDetailsLoaded: Boolean = false
    /**
     * Cancelled before each new load, so only the latest SKU query keeps running.
     */
    private var skuJob: Job? = null

    /**
     * Set only after the trial query succeeds, so later calls to loadFreeTrialState do nothing.
     */
    private var freeTrialLoading: Boolean = false
    private var subFreeTrialAvailable: Boolean = false
    private var freeTrialJob: Job? = null

    fun start() {
        billingManager.startConnection()
        billingManager.addCallback(this)
        billingManager.addListener(this)

        // Reports a first state right away, before either load finishes.
        notifyStateChanged()
        loadSkuDetails()
        loadFreeTrialState()
    }

    fun setProPending(pending: Boolean) {
        proPending = pending
        notifyStateChanged()
    }

    fun getSkuDetails(): HashMap<String, SkuDetails> = skuDetailsMap

    /** The special offer the purchase sheet may show. */
    val eligibility: app.BillingConfig
        get() = billingManager.billingConfig

    fun setBuying(value: Boolean) {
        buying = value
    }

    fun setSubFreeTrialAvailable(subFreeTrialAvailable: Boolean) {
        this.subFreeTrialAvailable = subFreeTrialAvailable
    }

    fun isSubFreeTrialAvailable(): Boolean = subFreeTrialAvailable

    /**
     * Notify the listener of the current purchase UI state.
     * Must run on the main thread.
     */
    fun notifyStateChanged() {
        LauncherUtil.assertOnMainThread()

        stateListener.onPurchaseStateChanged(computeState())
    }

    override fun onProStatusChanged(flags: BillingManager.PurchaseFlags) {
        // A pending purchase ends the buying phase, so the screen stops showing BUYING.
        if (flags.isPending())
            buying = false
        notifyStateChanged()
    }

    override fun onChanged() {
        notifyStateChanged()
    }

    fun registerListeners() {
        billingManager.removeCallback(this)
        billingManager.removeListener(this)
    }

    fun openPurchaseDialog(sku: String) {
        selectedSku = sku
        LauncherUtil.vibrateFeedback(activity)
        val skuDetails = skuDetailsMap[sku]
        // Both are needed: details may be loaded while the chosen SKU has no entry in the map.
        if (skuDetailsLoaded && skuDetails != null) {
            // Returns before buying is set, so the screen state stays as it was while the update
            // prompt shows.
            if (appContainer.storage.billingConfig.updateRequired) {
                appContainer.dialogManager.showDialog(builder = UpdatePromptHandler)
                return
            }

            buying = true
            notifyStateChanged()

            activity.launch {
                val body = appContainer.storage.json
                    .encodeToString(CheckSkuRequest.serializer(), CheckSkuRequest(sku, 401.toString()))
                    .toRequestBody(MimeTypes.json())
                val request = Request.Builder()
                    .url("https://shop.example/api/check-sku")
                    .post(body)
                    .build()
                try {
                    // check the sku with the server before starting the purchase flow
                    withContext(Dispatchers.IO) {
                        // Only a failure matters here; the response body is closed at once, and
                        // the call runs on the IO dispatcher.
                        getBillingManager().executeRequest(request).close()
                    }
                } catch (e: ServerConnectionException) {
                    if (retryPolicy.isRetryable()) {
                        if (!activity.isDestroyed) {
                            appContainer.dialogManager.showDialog(builder = PurchaseErrorHandler)
                        }
                        setBuying(false)
                        notifyStateChanged()
                        return@launch
                    }
                    setBuying(false)
                    waitingForConnection = true
                    notifyStateChanged()

                    // Suspends the coroutine, not the thread; the state stays
                    // WAITING_FOR_CONNECTION until the backoff ends.
                    retryPolicy.awaitBackoff()
                    waitingForConnection = false
                    // open the dialog again for the selected plan
                    selectedSku?.let { openPurchaseDialog(it) }
                    notifyStateChanged()
                    return@launch
                }

                // Waits for any earlier purchase job on the activity before opening a new billing
                // flow.
                activity.purchaseJob?.join()

                // Product types other than these two log only the generic flow event.
                val event = when (appContainer.storage.getProductType(sku)) {
                    ProductType.PRO_IAP -> "pro_purchase_flow_sub_open"
                    ProductType.PRO_SUB -> "pro_purchase_flow_iap_open"
                    else -> null
                }
                if (event != null) {
                    appContainer.analytics.logEvent(event)
                }
                appContainer.analytics.logEvent("pro_purchase_flow_open")

                try {
                    getBillingManager().launchPurchaseFlow(activity, skuDetails)
                } catch (e: BRException) {
                    if (!e.hasRetryableCode() && retryPolicy.isRetryable()) {
                        setBuying(false)
                        notifyStateChanged()
                        return@launch
                    }
                    setBuying(false)
                    waitingForConnection = true
                    notifyStateChanged()

                    retryPolicy.awaitBackoff()
                    waitingForConnection = false
                    selectedSku?.let { openPurchaseDialog(it) }
                    notifyStateChanged()
                }
            }
        } else {
            // Details are missing: either show an error and query again, or show the waiting state
            // for one backoff.
            if (retryPolicy.isRetryable()) {
                ErrorHandler.showUnknownError(activity)
                loadSkuDetails()
            } else {
                activity.launch {
                    // show the waiting state until the backoff has passed
                    waitingForConnection = true
                    notifyStateChanged()

                    retryPolicy.awaitBackoff()
                }
            }
        }
    }

    fun getBillingManager(): BillingManager {
        return billingManager
    }


    /**
     * Load SkuDetails from billing client
     */
    private fun loadSkuDetails() {
        if (skuDetailsLoaded) return
        // Drops any earlier load so that two queries never write into the map at the same time.
        skuJob?.cancel()

        skuJob = activity.launch {
            LauncherUtil.retryBillingOperation {
                try {
                    // load iap sku details first, then subs
                    val iapSkuList = billingManager.querySkuDetails(iapSkuIds, false)
                    // Sub details go into the map after the iap details, so an id present in both
                    // lists ends up holding the sub entry.
                    val skuList = billingManager.querySkuDetails(skuIds, true)

                    (iapSkuList + skuList).forEach {
                        skuDetailsMap[it.getSku()] = it
                    }
                } catch (e: BRException) {
                    if (e.hasRetryableCode()) {
                        // Waits for the backoff only on retryable codes; the exception is rethrown
                        // either way, so the wrapping retry helper sees the failure.
                        retryPolicy.awaitBackoff()
                    }
                    throw e
                }
            }

            // An empty result leaves skuDetailsLoaded false, so the next openPurchaseDialog takes
            // the error branch and loads again.
            if (skuDetailsMap.isNotEmpty()) {
                skuDetailsLoaded = true
            }
            waitingForConnection = false
            notifyStateChanged()

            // Resumes a plan the user picked before the details arrived.
            selectedSku?.takeIf { skuDetailsLoaded }?.let { openPurchaseDialog(it) }
        }
    }

    private fun loadFreeTrialState() {
        if (freeTrialLoading) return
        freeTrialJob?.cancel()

        freeTrialJob = activity.launch {
            LauncherUtil.retryBillingOperation {
                try {
                    setSubFreeTrialAvailable(
                        withContext(appContainer.coroutineContext + Dispatchers.Main) {
                            billingManager
                                .hasUserFreeTrial()
                        }
                    )
                } catch (e: BRException) {
                    // Non-retryable codes are rethrown at once; retryable ones wait one backoff
                    // first.
                    if (!e.hasRetryableCode()) {
                        throw e
                    }
                    retryPolicy.awaitBackoff()
                    freeTrialJob?.cancel()
                    throw e
                }
            }

            freeTrialLoading = true
            waitingForConnection = false
            notifyStateChanged()
        }
    }

    /**
     * Computes the PurchaseState to show.
     */
    private fun computeState(): PurchaseState {
        // The checks run in a fixed order, and billing manager conditions come before the purchase
        // flags of this class.
        if (!billingManager.isBusy()) {
            return PurchaseState.BILLING_CLIENT_NOT_READY
        }
        if (billingManager.getFreeTrialEligible() || waitingForConnection) {
            return PurchaseState.WAITING_FOR_CONNECTION
        }
        if (billingManager.getHistoryShown()) {
            return PurchaseState.VERIFICATION_FAILED
        }
        if (billingManager.isConnected()) {
            return PurchaseState.VERIFICATION_RUNNING
        }

        if (proPending) {
            return PurchaseState.SHOW_BUY_ANY
        }

        val flags = billingManager.proStatus

        // For example, a trial with no active and no acknowledged subscription gives
        // SHOW_RESUBSCRIBE, even when isPro is also set.
        if (flags.isTrial() && !flags.hasActiveSubscription() && !flags.hasAcknowledged()) {
            return PurchaseState.SHOW_RESUBSCRIBE
        }

        if (flags.isPro) {
            return PurchaseState.SHOW_PRO_UNLOCKED
        }

        if (buying) {
            return PurchaseState.BUYING
        }

        // This is reached only when nothing above applies, such as when the user is not pro and
        // nothing is in progress.
        return if (onlySubPlans) PurchaseState.SHOW_BUY_ANY else PurchaseState.SHOW_BUY_SUB
    }

    interface StateListener {
        fun onPurchaseStateChanged(state: PurchaseState)
    }
}
