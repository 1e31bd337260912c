/*
 * Adapts billing and card types to the names the onboarding cards use: PurchaseManager wraps
 * BillingManager's pro-state callback, CardViewModel builds a Fingerprint card from resource ids,
 * and featureId reads a channel's kind.
 */
package app.purchase

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** The card kinds, as the onboarding cards name them. */
typealias BillingFlag = ChannelKind

/** The billing service's pro state, as the calendar onboarding names it. */
object PurchaseManager {
    /** Told of the pro state, as [BillingManager] tells its listeners. */
    interface PurchaseListener : BillingManager.PurchaseListener {
        fun onProStatusChanged(state: PurchaseFlags)

        /**
         * Forwards the billing callback to the wrapped overload, so implementers only need to
         * write the PurchaseFlags version.
         */
        override fun onProStatusChanged(flags: BillingManager.PurchaseFlags) = onProStatusChanged(PurchaseFlags(flags))
    }

    class PurchaseFlags(val flags: BillingManager.PurchaseFlags)
}

/** An onboarding card on home (the calendar's): its message and icon; a tap runs the positive action. */
class CardViewModel(
    dialogHandle: DialogHandle,
    @StringRes messageRes: Int,
    @StringRes positiveTextRes: Int,
    @DrawableRes iconRes: Int,
    onPositiveClicked: (Fingerprint, View) -> Unit,
) : Fingerprint(dialogHandle.data, messageRes, iconRes, action = positiveTextRes, onConfirm = onPositiveClicked) {

    /** The request for a card; [loadStarted] is its channel, whose [featureId] is the card's kind. */
    class DialogHandle(val data: Fingerprint.Data) {
        /**
         * Computed anew from data.model() on each access; the result is not cached.
         */
        val loadStarted: ChannelModel get() = data.model()
    }
}

/**
 * The card kind of the channel, which ChannelManager also uses as its map key.
 */
val ChannelModel.featureId: BillingFlag get() = kind()
