/*
 * Fills a purchase sheet's footnote, special-offer banner and two purchase buttons, while
 * subclasses decide through showButtons how the buttons appear. bindContent reads the free-trial
 * state from the activity's presenter and the purchase flags, and picks a free-trial period code
 * that selects the second button's label. It then shows or hides the banner and passes both priced
 * labels to showButtons. formatPrice adds a price line in smaller text.
 */
package app.purchase

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.BillingManager.PurchaseFlags
import dralalio.launcher.R
import dralalio.launcher.notification.RelativeTimeText
import dralalio.launcher.purchase.ui.PurchaseProActivity
import com.android.billingclient.api.SkuDetails

abstract class AbstractProPromotion(activity: PurchaseProActivity, sheetResource: Int) : PurchaseSheet(activity, sheetResource) {
    protected val promotionLayout: ViewGroup = contentView.findViewById(R.id.promotion_layout)
    private val titleView: TextView?
    private val subtitleView: TextView?

    init {
        titleView = promotionLayout.findViewById(R.id.promotion_title)
        subtitleView = promotionLayout.findViewById(R.id.promotion_subtitle)
    }

    override fun bindContent() {
        footnoteView.apply {
            visibility = View.VISIBLE
            text = activity.getString(R.string.concatenation_dot,
                    activity.getString(R.string.sub_button_renewal_automatic),
                    activity.getString(R.string.sub_button_cancel))
        }
        val presenter = activity.purchasePresenter
        val isTrialAvailable = presenter.isSubFreeTrialAvailable() || PurchaseFlags.grantsFreeTrial()
        // The trial state from the presenter, or either flag, lets the subscription's free-trial
        // period code be read; otherwise subMode is null and the plain subscription label is used.
        val subMode = if (isTrialAvailable || PurchaseFlags.showsFreeTrial()) {
            activity.getSubscriptionPurchase()?.freeTrialPeriod
        } else {
            null
        }
        // Only the one-week and four-week-two-day codes get the free-trial price wording; the
        // eight-week-five-day code changes only the label.
        val showFreeWeek = subMode == "P1W" ||
                subMode == "P4W2D"
        val button1Label = activity.getString(R.string.iap_button)
        val button2Label = activity.getString(
                when (subMode) {
                    "P1W" -> R.string.sub_button_free_week
                    "P4W2D" -> R.string.sub_button_free_month
                    "P8W5D" -> R.string.sub_button_free_two_months
                    else -> R.string.sub_button
                })
        val freeTrialEligible = presenter.eligibility
        // titleView and subtitleView are asserted non-null here, so the layout must contain both
        // views whenever the offer is enabled and active.
        if (freeTrialEligible.specialOffer.isEnabled && freeTrialEligible.isSpecialOfferActive()) {
            promotionLayout.visibility = View.VISIBLE
            titleView!!.text = activity.getString(R.string.concatenation_newline,
                    activity.getString(R.string.second_anniversary_special_title),
                    activity.getString(R.string.sub_button_free_two_months_long))
            subtitleView!!.text = activity.getString(R.string.second_anniversary_special_time_until,
                    RelativeTimeText(activity, freeTrialEligible.specialOfferEndDate).getText())
        } else {
            promotionLayout.visibility = View.GONE
        }
        // The first button prices the resubscribe purchase as a one-time item and the second
        // prices the subscription; a null SkuDetails leaves just the label.
        showButtons(formatPrice(activity, button1Label,
                activity.resubscribePurchase, false, false),
                formatPrice(activity, button2Label,
                        activity.getSubscriptionPurchase(), true, showFreeWeek))
    }

    abstract fun showButtons(button1Label: CharSequence, button2Label: CharSequence)

    companion object {
        fun formatPrice(context: Context, label: String, purchaseDetails: SkuDetails?, isSubscription: Boolean, showFreeTrialPrice: Boolean): CharSequence {
            if (purchaseDetails == null) {
                return label
            }
            val period = context.getString(if (isSubscription) R.string.sub_button_period else R.string.iap_button_period)
            var withDetails = context.getString(R.string.concatenation_slash,
                    purchaseDetails.price, period)
            if (showFreeTrialPrice) {
                // Free-trial wording is only allowed for subscriptions, and check throws
                // IllegalStateException otherwise.
                check(isSubscription)
                withDetails = context.getString(R.string.sub_button_price_free_trial, withDetails)
            }
            return applyRelativeSize(context.getString(R.string.concatenation_newline, label, withDetails), withDetails)
        }

        private fun applyRelativeSize(original: String, search: String): CharSequence {
            // This finds the first occurrence, so if the label itself contains the price text,
            // that earlier spot is the one that gets shrunk.
            val startIndex = original.indexOf(search)
            if (startIndex < 0) {
                return original // Never mind, just return the original
            }
            val spanned = SpannableStringBuilder(original)
            // Scales the price text to about 86% of the surrounding size.
            spanned.setSpan(RelativeSizeSpan(0.857142857f),
                    startIndex, startIndex + search.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return spanned
        }
    }
}
