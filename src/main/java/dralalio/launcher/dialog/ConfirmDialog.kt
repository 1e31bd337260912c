/*
 * Describes a bottom-sheet confirmation dialog as a model. The caller's block configures a
 * DialogBuilder, init copies its choices into read-only fields, and createPresenter hands the
 * model to a SimpleSheetDialog that shows it. Builder fields map to views this way: neutralText
 * and negativeListener drive the button_positive view, and secondaryText is its summary line.
 * positiveText and positiveListener drive the button_negative view. theme and neutralListener
 * carry a content layout and its binder. Only the title is required.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import app.purchase.BillingManager

/**
 * The block runs exactly once, inside the constructor, so every setting must be made within it.
 */
open class ConfirmDialog constructor(
    private val context: Context,
    val cancelable: Boolean,
    block: (builder: DialogBuilder) -> Unit,
) : DialogModel() {
    val title: CharSequence
    val message: CharSequence?
    val positiveListener: ((SimpleSheetDialog, View) -> Unit)?
    val negativeListener: ((SimpleSheetDialog, View) -> Unit)?
    val checkedListener: ((SimpleSheetDialog, Boolean) -> Unit)?
    val neutralText: CharSequence?
    var summary: CharSequence?
        private set
    /**
     * Text of the button_negative view, paired with positiveListener.
     */
    val positiveText: CharSequence?
    val icon: Drawable?
    val secondaryIcon: Drawable?
    val autoDismiss: Boolean
    /**
     * Comes from setMessage's second argument, or the handle argument of setMessageRes.
     */
    val dismissOnTouch: Boolean
    /**
     * A layout resource to inflate, not a style: setContentLayout and customView store it here. It
     * stays 0 when there is none.
     */
    val theme: Int
    /**
     * Binds the view inflated from theme; setTheme sets both together.
     */
    val neutralListener: ((SimpleSheetDialog, View) -> Unit)?
    val checked: Boolean
    /** The secondary icon keeps the tint of the sheet's small image view. */
    val isSecondaryIconTinted: Boolean = true
    /** Set by the builder's setCancelable: the sheet may then be closed without a button. */
    private val closable: Boolean

    init {
        val builder = DialogBuilder()
        // The builder lives only during init. Every field is copied from it here, so nothing done
        // with it afterwards reaches the dialog.
        block.invoke(builder)
        // A dialog without a title throws IllegalStateException here, before it can be shown.
        title = checkNotNull(builder.title) { "Title cannot be null" }
        message = builder.message
        positiveListener = builder.positiveListener
        negativeListener = builder.negativeListener
        checkedListener = builder.checkedListener
        builder.checkCallback
        neutralText = builder.neutralText
        // The builder's secondaryText becomes summary, the smaller line under the button_positive
        // view's text.
        summary = builder.secondaryText
        positiveText = builder.positiveText
        icon = builder.icon
        secondaryIcon = builder.secondaryIcon
        autoDismiss = builder.autoDismiss
        dismissOnTouch = builder.dismissOnTouch
        theme = builder.theme
        neutralListener = builder.neutralListener
        checked = builder.checked
        closable = builder.closable
    }

    /**
     * Follows the builder's setCancelable and is false by default.
     */
    override fun isCancelable(): Boolean = closable

    /**
     * Each call makes a new SimpleSheetDialog over this same model.
     */
    override fun createPresenter(host: DialogHost): DialogPresenter<out DialogModel> {
        return SimpleSheetDialog(host, this)
    }

    /**
     * An inner class, so the *Res setters can resolve text and drawables through the dialog's
     * context. Private setters leave the fields changeable only through its methods.
     */
    inner class DialogBuilder {
        var title: CharSequence? = null
            private set
        var message: CharSequence? = null
            private set
        var positiveListener: ((SimpleSheetDialog, View) -> Unit)? = null
            private set
        var negativeListener: ((SimpleSheetDialog, View) -> Unit)? = null
            private set
        var checkedListener: ((SimpleSheetDialog, Boolean) -> Unit)? = null
            private set
        var checkCallback: ((SimpleSheetDialog) -> Unit)? = null
            private set
        var positiveText: CharSequence? = null
            private set
        var secondaryText: CharSequence? = null
            private set
        var secondaryIcon: Drawable? = null
            private set
        var icon: Drawable? = null
            private set
        var checked: Boolean = false
            private set
        /**
         * true unless setIcon or positiveButton changes it; whichever of them is called last wins.
         */
        var autoDismiss: Boolean = true
            private set
        var dismissOnTouch: Boolean = false
            private set
        /**
         * 0 means the sheet has no content layout.
         */
        var theme: Int = 0
            private set
        var neutralText: CharSequence? = null
            private set
        var neutralListener: ((SimpleSheetDialog, View) -> Unit)? = null
            private set
        /**
         * Stays false unless setCancelable is called, so by default the sheet closes only through
         * a button.
         */
        var closable: Boolean = false
            private set

        fun setTitle(title: CharSequence?) {
            this.title = title
        }

        fun setSecondaryIcon(icon: Drawable?) {
            secondaryIcon = icon
        }

        /**
         * Also sets autoDismiss, so a later setIcon undoes positiveButton's autoDismiss = false,
         * and the other way round.
         */
        fun setIcon(icon: Drawable?, autoDismiss: Boolean) {
            this.icon = icon
            this.autoDismiss = autoDismiss
        }

        fun setIconRes(iconRes: Int, autoDismiss: Boolean) {
            setIcon(context.getDrawable(iconRes), autoDismiss)
        }

        fun setPositiveButtonRes(
            messageRes: Int,
            listener: ((SimpleSheetDialog, View) -> Unit)? = null,
        ) {
            setPositiveButton(context.getText(messageRes), listener)
        }

        fun setCheckedListener(listener: ((SimpleSheetDialog, Boolean) -> Unit)?) {
            checkedListener = listener
        }

        /**
         * yes is the button_positive view's text, no its summary line, and listener runs when it
         * is pressed. Each call replaces all three, with nulls too.
         */
        fun setButtons(
            yes: CharSequence?,
            no: CharSequence?,
            listener: ((SimpleSheetDialog, View) -> Unit)?,
        ) {
            neutralText = yes
            secondaryText = no
            negativeListener = listener
        }

        fun setButtonsRes(
            yes: Int,
            no: Int = 0,
            listener: ((SimpleSheetDialog, View) -> Unit)? = null,
        ) {
            // A no of 0 leaves the summary null instead of resolving resource 0.
            setButtons(context.getText(yes), if (no != 0) context.getText(no) else null, listener)
        }

        /** A cancel button that runs [listener]; without one it only closes the sheet. */
        @JvmName("setNegativeListenerButton")
        fun setNegativeListener(listener: ((SimpleSheetDialog, View) -> Unit)? = null) {
            // Overwrites the button_positive view's text with button_cancel and clears its
            // summary, since no defaults to 0.
            setButtonsRes(R.string.button_cancel, listener = listener)
        }

        /** The declining button: on the button_positive view, unless setParams or setButtons took it already. */
        fun setNegativeButtonRes(textRes: Int, listener: ((SimpleSheetDialog, View) -> Unit)? = null) {
            // Example: after setParams the button_positive text is already set, so this text goes
            // to the button_negative view through setPositiveButtonRes. On a fresh builder it
            // takes the button_positive view.
            if (neutralText == null) setButtonsRes(textRes, listener = listener) else setPositiveButtonRes(textRes, listener)
        }

        fun setPositiveButton(
            positiveText: CharSequence?,
            listener: ((SimpleSheetDialog, View) -> Unit)?,
        ) {
            this.positiveText = positiveText
            this.positiveListener = listener
        }

        fun setTheme(
            themeRes: Int,
            listener: ((SimpleSheetDialog, View) -> Unit)?,
        ) {
            theme = themeRes
            neutralListener = listener
        }

        fun setMessageRes(messageRes: Int, handle: Boolean = false) {
            // handle is passed on as dismissOnTouch.
            setMessage(context.getText(messageRes), handle)
        }

        fun setMessage(message: CharSequence?, dismissOnTouch: Boolean = false) {
            this.message = message
            this.dismissOnTouch = dismissOnTouch
        }

        fun setTitleRes(titleRes: Int) {
            setTitle(context.getText(titleRes))
        }

        fun setSecondaryIconRes(iconRes: Int) {
            setSecondaryIcon(context.getDrawable(iconRes))
        }

        fun setChecked(isChecked: Boolean = true) {
            this.checked = isChecked
        }

        /**
         * buildPurchaseItem decides the title, summary and click action. isEnabled is passed
         * straight through to it.
         */
        fun setParams(purchase: BillingManager, isEnabled: Boolean = false) {
            val purchaseItem = purchase.buildPurchaseItem(isEnabled)
            // The sheet argument is dropped; only the pressed view reaches the purchase item's
            // click.
            setButtons(purchaseItem.getTitle(), purchaseItem.getSummary(), { _, view ->
                purchaseItem.onClick.invoke(view)
            })
        }

        // Offers the enable button only with pro unlocked, otherwise the purchase option.
        fun setupCheckable(
            purchase: BillingManager,
            isEnabled: Boolean,
            listener: ((SimpleSheetDialog, Boolean) -> Unit)?,
        ) {
            // Example: Pro with isEnabled false gives "enable" on button_positive and "keep
            // disabled" on button_negative. Pressing enable calls listener(true), and pressing
            // keep disabled does nothing. Without Pro, button_positive shows the purchase offer
            // instead.
            if (purchase.proStatus.isPro) {
                setCheckButton(isEnabled) { p, _ ->
                    if (!isEnabled && purchase.proStatus.isPro) {
                        listener?.invoke(p, true)
                    }
                }
            } else {
                setParams(purchase, false)
            }
            // Set in both branches. The button_negative view calls listener(false) only when the
            // feature is on, so pressing "keep disabled" does nothing.
            setNeutralButton(isEnabled) { p, _ ->
                if (isEnabled) {
                    listener?.invoke(p, false)
                }
            }
        }

        fun setCheckButton(
            isEnabled: Boolean,
            listener: ((SimpleSheetDialog, View) -> Unit)?,
        ) {
            // A no of 0 leaves this button without a summary line.
            setButtonsRes(
                if (isEnabled) R.string.button_keep_enabled else R.string.button_enable,
                0,
                listener
            )
        }

        fun setNeutralButton(
            isEnabled: Boolean,
            listener: ((SimpleSheetDialog, View) -> Unit)? = null,
        ) {
            setPositiveButtonRes(
                if (isEnabled) R.string.button_disable else R.string.button_keep_disabled,
                listener
            )
        }

        fun setPositiveButtonDefault(listener: ((SimpleSheetDialog, View) -> Unit)? = null) {
            setPositiveButtonRes(R.string.button_cancel, listener)
        }

        /** Lets the sheet be closed without pressing a button (see DialogManager.dismissIfDismissible). */
        fun setCancelable(cancelable: Boolean = true) {
            closable = cancelable
        }

        /** The smaller line under the text of the button_positive view; no argument clears it. */
        fun setSummary(summary: CharSequence? = null) {
            secondaryText = summary
        }

        fun setSummaryRes(summaryRes: Int) {
            setSummary(context.getText(summaryRes))
        }

        /** Inflates [layoutRes] into the sheet's content container and hands the view to [handler]. */
        fun setContentLayout(layoutRes: Int, handler: (View, SimpleSheetDialog) -> Unit) {
            // Stores layoutRes in theme and swaps the handler's arguments into the (dialog, view)
            // order setTheme expects.
            setTheme(layoutRes) { dialog, view -> handler.invoke(view, dialog) }
        }

        /**
         * The confirming button: like setCheckButton's text, it goes on the button_positive view,
         * which runs the listener set here.
         */
        fun setPositiveButton(textRes: Int, listener: () -> Unit) {
            // Leaves secondaryText untouched, unlike setButtons, so a summary set earlier stays.
            neutralText = context.getText(textRes)
            // Both arguments are dropped, because the caller's listener takes none.
            negativeListener = { _, _ -> listener.invoke() }
        }

        /** The text on the button_positive view without changing what pressing it does. */
        fun setNeutralText(text: CharSequence?) {
            neutralText = text
        }

        /** The declining button: like setNeutralButton's text, it goes on the button_negative view. */
        fun setNegativeButton(textRes: Int, listener: () -> Unit) {
            // Replaces any earlier button_negative text and listener, with the arguments dropped.
            setPositiveButtonRes(textRes) { _, _ -> listener.invoke() }
        }

        fun title(titleRes: Int) = setTitleRes(titleRes)

        fun message(messageRes: Int) = setMessageRes(messageRes)

        /** Inflates [viewRes] into the sheet's content container and hands it to [bindHost]. */
        fun customView(viewRes: Int, bindHost: (SimpleSheetDialog, View) -> Unit) = setTheme(viewRes, bindHost)

        /** The confirming button (the button_positive view); its listener closes the sheet itself. */
        fun positiveButton(textRes: Int, listener: (SimpleSheetDialog, View) -> Unit) {
            // Clears any summary line, because no is 0.
            setButtonsRes(textRes, 0, listener)
            // This applies to the whole dialog, and a setIcon call made afterwards sets
            // autoDismiss again.
            autoDismiss = false
        }

        /** A cancel button (the button_negative view) that runs [listener]. */
        fun negativeButton(listener: (SimpleSheetDialog, View) -> Unit) =
            setPositiveButtonRes(R.string.button_cancel, listener)

        /** setupCheckable for callers whose listener takes only the new state. */
        fun setupCheckable(purchase: BillingManager, isEnabled: Boolean, listener: (Boolean) -> Unit) {
            // Delegates to the two-argument form and drops the sheet before calling listener.
            setupCheckable(purchase, isEnabled) { _, checked -> listener.invoke(checked) }
        }
    }
}
