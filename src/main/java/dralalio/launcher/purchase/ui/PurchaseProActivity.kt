/*
 * Shows the pro purchase screen and redraws it whenever PurchaseHelper reports a new purchase
 * state. Each change runs in a coroutine that takes a mutex, removes the current sheet, swaps the
 * background only when the locked/unlocked mapping changes, then builds and binds a sheet for the
 * new state. Product ids are set in onCreate, before the helper is built and before any price
 * lookup. State changes are dropped until 800 ms after the first onStart, after which the helper
 * is asked to report its state again.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.BillingConfig
import app.purchase.NoPlayServicesView
import app.purchase.NothingPurchasedSheet
import app.purchase.ProErrorPresenter
import app.purchase.PurchaseHelper
import app.purchase.PurchaseHelper.PurchaseState
import app.purchase.PurchaseSheet
import app.purchase.PurchaseSheetView
import app.ResubscribeView
import app.purchase.ThemeController
import app.VerificationFailedView
import app.VerificationRunningView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.ActivityViewFinder
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewLazy
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PurchaseProActivity : ImmersiveLauncherActivity(), PurchaseHelper.StateListener {

    /**
     * NONE is only the starting value, because mapToUiState never returns it, so the first state
     * that gets through always builds a background.
     */
    enum class LockState {
        NONE, UNLOCKED, LOCKED
    }

    val rootView: ViewGroup by ViewLazy<ViewGroup>(ActivityViewFinder(this), R.id.root_view)

    /**
     * These lateinit fields are assigned in onCreate, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingConfig: BillingConfig
    private lateinit var yearlyProductId: String
    private lateinit var subscriptionProductId: String
    private lateinit var lifetimeProductId: String
    private lateinit var resubscribeProductId: String

    lateinit var purchasePresenter: PurchaseHelper

    /**
     * Starting at NONE means an incoming NONE state is skipped as a duplicate, so it never reaches
     * createStateHandler while this is still the value.
     */
    private var currentState = PurchaseState.NONE
    private var uiState = LockState.NONE

    /**
     * The sheet is rebuilt on every state change, while the background behind it is replaced only
     * when the LockState changes.
     */
    private var stateHandler: PurchaseSheet? = null
    private var purchaseView: PurchaseBackground? = null
    private var delayPassed = false

    /**
     * Only the most recently launched transition is kept here; earlier ones still run, each
     * waiting its turn on the mutex.
     */
    var purchaseJob: Job? = null
        private set

    // Serializes the transitions between purchase states
    private val stateFlow = Mutex()

    /**
     * Only SHOW_PRO_UNLOCKED gives UNLOCKED, so moving between BUYING, verification and error
     * states keeps the same locked background.
     */
    private fun mapToUiState(state: PurchaseState): LockState = when (state) {
        PurchaseState.SHOW_RESUBSCRIBE, PurchaseState.SHOW_BUY_SUB, PurchaseState.SHOW_BUY_ANY -> LockState.LOCKED
        PurchaseState.SHOW_PRO_UNLOCKED -> LockState.UNLOCKED
        else -> LockState.LOCKED
    }

    /**
     * Returns null where no sheet is shown, and throws SwitchCaseException for any state not
     * listed, such as NONE.
     */
    private fun createStateHandler(state: PurchaseState): PurchaseSheet? = when (state) {
        PurchaseState.SHOW_BUY_SUB -> PurchaseSheetView(this)
        PurchaseState.SHOW_RESUBSCRIBE -> ResubscribeView(this, billingConfig)
        PurchaseState.SHOW_BUY_ANY -> NothingPurchasedSheet(this)
        PurchaseState.SHOW_PRO_UNLOCKED -> null
        PurchaseState.BUYING -> null
        PurchaseState.WAITING_FOR_CONNECTION -> ProErrorPresenter(
            this,
            launcherContext.storage.retryPolicy
        )
        PurchaseState.VERIFICATION_RUNNING -> VerificationRunningView(this)
        PurchaseState.VERIFICATION_FAILED -> VerificationFailedView(this, billingConfig)
        PurchaseState.BILLING_CLIENT_NOT_READY -> NoPlayServicesView(this)
        else -> throw SwitchCaseException(state.toString())
    }

    /**
     * These lookups give null until the helper holds SkuDetails for that id.
     */
    private fun getLifetimePurchase() = purchasePresenter.getSkuDetails()[lifetimeProductId]

    fun getSubscriptionPurchase() = purchasePresenter.getSkuDetails()[subscriptionProductId]

    val resubscribePurchase: SkuDetails?
        get() = purchasePresenter.getSkuDetails()[resubscribeProductId]
    private val yearlyPurchase
        get() = purchasePresenter.getSkuDetails()[yearlyProductId]

    fun queryPurchases() {
        purchasePresenter.setProPending(true)
    }

    fun launchResubscribeFlow() {
        purchasePresenter.openPurchaseDialog(resubscribeProductId)
    }

    fun launchSubscriptionFlow() {
        purchasePresenter.openPurchaseDialog(subscriptionProductId)
    }

    /**
     * The preference must be exactly Boolean true. For example, a lifetime price of 9,990,000
     * micros against a resubscribe price of 4,990,000 returns true, and either missing price skips
     * that pair.
     */
    fun shouldShowPriceIncreaseNotice(): Boolean {
        if (launcherContext.prefs.all["show_price_increase_notice"] != true) return false
        val lifetime = getLifetimePurchase()
        val resub = resubscribePurchase
        val pro = getSubscriptionPurchase()
        val proYearly = yearlyPurchase
        if (lifetime != null && resub != null)
            if (lifetime.priceAmountMicros > resub.priceAmountMicros) return true
        if (proYearly != null && pro != null) {
            if (proYearly.priceAmountMicros > pro.priceAmountMicros) return true
        }
        return false
    }

    override fun onPurchaseStateChanged(state: PurchaseState) {
        // Dropped states are not lost, because the delayed coroutine in onStart calls
        // notifyStateChanged once this flag is set.
        if (!delayPassed) return
        purchaseJob = launch {
            stateFlow.withLock {
                if (currentState == state) return@withLock
                currentState = state
                // The old sheet finishes its exit animation before the background changes and
                // before the new sheet is created.
                stateHandler?.destroyAndWaitForAnimation()
                mapToUiState(state).let {
                    if (uiState != it) {
                        uiState = it
                        // onHidden comes before destroy, matching the show-then-onShown order
                        // below and the onStart/onStop pairing.
                        purchaseView?.onHidden()
                        purchaseView?.destroyAndWaitForAnimation()
                        purchaseView =
                            when (it) {
                                LockState.NONE -> null
                                LockState.LOCKED -> ProLockedBackground(this@PurchaseProActivity)
                                LockState.UNLOCKED -> ProUnlockedBackground(
                                    this@PurchaseProActivity,
                                    launcherContext.database.profileDao(),
                                    launcherContext.storage
                                )
                            }
                        purchaseView?.showAndWaitForAnimation()
                        purchaseView?.onShown()
                    }
                }
                // The new handler is assigned inside the lock, but bindContent runs after the lock
                // is released.
                stateHandler = createStateHandler(state)
            }
            stateHandler?.bindContent()

        }
    }

    override val container: ViewGroup
        get() = rootView

    override val dialogHistory: DialogDestination
        get() = DialogDestination.PRO

    /**
     * Navigation is always laid out as hidden. A light navigation bar is added only when
     * immersiveLayout is on and the wallpaper is not judged dark.
     */
    override val extraUiFlags: Int
        get() {
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
           if (FeatureFlags.immersiveLayout && !ThemeController.isWallpaperDarkBackground(this)) {
               flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
           }
            return flags
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity_base)
        billingConfig = launcherContext.storage.billingConfig
        resubscribeProductId = billingConfig.iapSku
        lifetimeProductId = "6.iap.pro.lifetime"
        subscriptionProductId = billingConfig.subscriptionSku
        yearlyProductId = "7.sub.pro.yearly"
        // The lifetime id appears in both lists passed to the helper.
        purchasePresenter = PurchaseHelper(
            launcherContext,
            this,
            this,
            listOf(subscriptionProductId, lifetimeProductId),
            listOf(resubscribeProductId, lifetimeProductId)
        )
    }

    override fun onStart() {
        super.onStart()
        // State changes are ignored until this first delay has passed
        if (!delayPassed) launch {
            delay(800)
            delayPassed = true
            purchasePresenter.notifyStateChanged()
        }
        // This undoes the onHidden call from onStop when the activity returns to view.
        purchaseView?.onShown()
        purchasePresenter.start()
    }

    override fun onStop() {
        super.onStop()
        purchaseView?.onHidden()
        purchasePresenter.registerListeners()
    }

    companion object {
        /**
         * This is the only intent this class builds, and it carries no extras.
         */
        fun createIntent(context: Context) =
            Intent(context, PurchaseProActivity::class.java)
    }
}
