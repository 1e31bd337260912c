/*
 * Drives the pro-unlocked screen's card visuals and passes its layout to the base class, which
 * supplies the views and lifecycle hooks. The card, its cover and the text views are moved with
 * spring animations. Showing the screen resets the card animator and starts an idle spin; hiding
 * it stops both. Layout loads the purchase date off the main thread, and the entry animation
 * raises the cover, slides the card into place, then fades in the text; teardown runs those
 * springs in reverse.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.PurchaseDao
import app.purchase.BillingManager
import app.purchase.ItemListener
import app.purchase.ViewSpringAnimation
import app.purchase.awaitCompletion
import app.purchase.ItemListener.Companion.getDensity
import app.purchase.LauncherUtils
import app.purchase.setSpringParams
import extensions.setupWindowInsets
import dralalio.launcher.R
import androidx.dynamicanimation.animation.DynamicAnimation
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The head/background visuals for pro unlocked.
 */
class ProUnlockedBackground(
    activity: PurchaseProActivity,
    private val repository: PurchaseDao,
    private val billing: BillingManager,
) : PurchaseBackground(
    activity,
    R.layout.purchase_activity_unlocked,
), ItemListener.LayoutListener {
    private val cardView: View = rootView.findViewById(R.id.card_view)
    private val cardCover: View = rootView.findViewById(R.id.card_cover)
    private val purchaseDateText: TextView = rootView.findViewById(R.id.purchase_date_text)
    private val manageSubButton: TextView = rootView.findViewById(R.id.manage_sub_button)
    private val headerTextView: TextView = rootView.findViewById(R.id.header_text_view)

    /**
     * Set only after a non-null date is shown, so a failed or empty lookup is retried on the next
     * layout.
     */
    private var dateLoaded = false
    /**
     * Lets start and cancel be called repeatedly; onShown and startAnimation both start the spin.
     */
    private var animationStarted = false

    private var cardAnimator = CardAnimator(activity, cardView, rootContainer)

    private val cardElevationAnimation = ViewSpringAnimation(cardCover, DynamicAnimation.TRANSLATION_Y)
    /**
     * Moves the card vertically: startAnimation sends it to 0 and destroyAndWaitForAnimation sends
     * it back to the cover's offset.
     */
    private val backgroundAlphaAnimation = ViewSpringAnimation(cardView, DynamicAnimation.TRANSLATION_Y, 0f)
    private val cardRotationAnimation = ViewSpringAnimation(cardView, DynamicAnimation.ROTATION_Y, 0f)

    private fun startIdleSpin() {
        if (animationStarted) return
        animationStarted = true
        // The rotation starts at density times 20 and springs toward 0; for example, a density of
        // 2 starts it at 40.
        cardRotationAnimation.startValue = getDensity(activity) * 20f
        cardRotationAnimation.value = 0f
    }

    private fun cancelIdleSpin() {
        if (!animationStarted) return
        animationStarted = false
        cardRotationAnimation.cancel()
    }

    // Shows the date of the earliest active purchase.
    private fun loadPurchaseDate() {
        if (dateLoaded) return
        activity.launch {
            // The database read runs on the IO dispatcher so the main thread is not blocked.
            val purchaseDate = withContext(Dispatchers.IO) {
                try {
                    repository.getAllApps()
                        .filter { it.isActive }
                        .minByOrNull { it.expiryTime }?.expiryTime
                } catch (e: Exception) {
                    // Any failure is logged and treated as no date, which leaves the text
                    // unchanged.
                    LauncherUtils.logException(e)
                    null
                }
            }
            if (purchaseDate != null) {
                purchaseDateText.text = activity.getString(
                    R.string.purchase_pro_date,
                    SimpleDateFormat.getDateInstance().format(purchaseDate))
                dateLoaded = true
            }
        }
    }

    override fun onShown() {
        super.onShown()
        cardAnimator.reset()
        startIdleSpin()
    }

    override fun onHidden() {
        super.onHidden()
        cardAnimator.hide()
        cancelIdleSpin()
    }

    override suspend fun startAnimation() {
        // Waits for the cover to lift before the card is placed over it.
        cardElevationAnimation.value = activity.resources.getDimension(R.dimen.elevation_pro_background)
        cardElevationAnimation.awaitCompletion()
        // Offsets the card onto the cover's position, so the spring to 0 slides it back to its
        // laid-out spot. For example, a cover y of 300 and a card y of 100 give 200.
        cardView.translationY = cardCover.y - cardView.y
        // The cover and texts take the card's elevation as their Z, so they stay level with the
        // raised card.
        cardCover.translationZ = cardView.elevation
        headerTextView.translationZ = cardView.elevation
        purchaseDateText.translationZ = cardView.elevation
        manageSubButton.translationZ = cardView.elevation
        cardView.visibility = View.VISIBLE
        backgroundAlphaAnimation.value = 0f
        backgroundAlphaAnimation.awaitCompletion()
        startIdleSpin()

        // The date fade is not awaited and runs during the delay; only the header fade is awaited,
        // so this returns once the header fade completes.
        ViewSpringAnimation(purchaseDateText, DynamicAnimation.ALPHA).apply {
            setSpringParams(10f)
            value = 1f
        }
        delay(1200L)
        ViewSpringAnimation(headerTextView, DynamicAnimation.ALPHA).apply {
            setSpringParams(10f)
            value = 1f
            awaitCompletion()
        }
    }

    override suspend fun onLaidOut() {
        cardAnimator.reset()
        loadPurchaseDate()
        // Scales camera distance with width, for example 500 px gives 4000, to limit perspective
        // distortion while the card rotates on Y.
        cardView.cameraDistance = 8f * cardView.width
        super.onLaidOut()
    }

    override fun onLayoutChanged(layout: ItemListener) {
        TODO("not implemented")
    }

    override suspend fun destroyAndWaitForAnimation() {
        // Reverses the entry slide, moving the card back over the cover before hiding it.
        backgroundAlphaAnimation.value = cardCover.y - cardView.y
        backgroundAlphaAnimation.awaitCompletion()
        cardView.visibility = View.GONE
        cardElevationAnimation.value = 0f
        cardElevationAnimation.awaitCompletion()
        super.destroyAndWaitForAnimation()
    }

    companion object {}

    init {
        cardElevationAnimation.setSpringParams(10f, 0.75f)
        backgroundAlphaAnimation.setSpringParams(50f, 0.85f)
        cardRotationAnimation.setSpringParams(2f, 0f)

        cardCover.elevation = 0f
        // Sets the button's bottom margin to the system bottom inset so it sits above the
        // navigation bar.
        setupWindowInsets(manageSubButton) { view, insets, _, _ ->
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = insets.systemWindowInsetBottom
            view.layoutParams = params
        }

        // The manage button is shown and wired only for subscribers; otherwise it keeps its layout
        // visibility.
        if (billing.proStatus.isSubscribed) {
            manageSubButton.visibility = View.VISIBLE
            manageSubButton.setOnClickListener {
                billing.openSubscriptionManagement()
            }
        }
    }
}
