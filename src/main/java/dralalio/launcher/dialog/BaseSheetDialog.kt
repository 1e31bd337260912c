/*
 * Shows a dialog as a bottom sheet over a dimmer view, both added to the host container when the
 * dialog is built. The init block inflates the dimmer and a clickable root, then the constructor
 * inflates the sheet layout into that root and attaches a BottomSheetBehavior that starts hidden.
 * After the first layout pass, window insets set the root's top margin and the content's bottom
 * padding. The sheet is then moved to expanded or collapsed, depending on shouldShowDimmer.
 * Sliding fades the dimmer, hiding the sheet dismisses the dialog, and onDestroy stops further
 * settling before passing removeViews to addHiddenCallback.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.LayoutRes
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import extensions.addHiddenCallback
import extensions.setupWindowInsets

abstract class BaseSheetDialog<DM : DialogModel> : LayoutInflatingHolder<DM>, ViewTreeObserver.OnGlobalLayoutListener {

    private val sheetBehavior: BottomSheetBehavior<View>
    val sheetContainer: ViewGroup
    val dimmerView: DialogDismissView
    private val sheetRoot: ViewGroup
    private val sheetLayoutRes: Int
    /**
     * Set in onDestroy; once true, settleSheet returns at once, so a later insets pass cannot send
     * the sheet back to a resting state.
     */
    private var dismissing = false
    // Hardware layers are only used until the sheet first leaves the settling state
    private var hardwareLayer = true

    constructor(host: DialogHost, model: DM, @LayoutRes layoutRes: Int) : super(host, model) {
        // Assigned before inflateIntoContainer because layoutResId returns this field; the init
        // block has already run by now, so sheetRoot, which backs container, exists as well.
        sheetLayoutRes = layoutRes
        sheetContainer = inflateIntoContainer()
        sheetBehavior = BottomSheetBehavior.from<View>(sheetContainer).apply {
            state = BottomSheetBehavior.STATE_HIDDEN

            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    this@BaseSheetDialog.onStateChanged(bottomSheet, newState)
                    // Only the first settling is layer-backed: the first state other than settling
                    // clears both layers and turns this flag off for good.
                    if (hardwareLayer) {
                        if (newState == BottomSheetBehavior.STATE_SETTLING) {
                            sheetContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            dimmerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        } else {
                            sheetContainer.setLayerType(View.LAYER_TYPE_NONE, null)
                            dimmerView.setLayerType(View.LAYER_TYPE_NONE, null)
                            hardwareLayer = false
                        }
                    }
                }


                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    this@BaseSheetDialog.onSlide(bottomSheet, slideOffset)
                    // slideOffset runs from -1 when hidden to 0 when collapsed, so the dimmer
                    // fades in step between them, e.g. -0.25 gives alpha 0.75; at collapsed or
                    // above it is fully opaque.
                    dimmerView.alpha = if (slideOffset < 0) 1 + slideOffset else 1f
                }
            })
        }

        sheetContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    @SuppressLint("SwitchIntDef")
    private fun settleSheet(showDimmer: Boolean) {
        if (dismissing) return

        // A hidden or settling sheet is sent to its resting state, an expanded one only gets its
        // dimmer restored, and any other state is left as it is.
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_SETTLING,
            BottomSheetBehavior.STATE_HIDDEN -> {
                sheetBehavior.state =
                    if (showDimmer) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                dimmerView.alpha = 1f
            }
        }
    }

    protected open fun removeViews() {
        host.container.removeView(sheetRoot)
        host.container.removeView(dimmerView)
    }

    override val layoutResId: Int get() = sheetLayoutRes

    protected open fun shouldShowDimmer() = true

    init {
        dimmerView = layoutInflater.inflate(R.layout.dialog_background_dimm, host.container, false) as DialogDismissView
        val root = layoutInflater.inflate(R.layout.dialog_sheet_root, host.container, false) as ViewGroup

        host.container.apply {
            // The root is added after the dimmer so that, in the default child drawing order, it
            // is drawn on top of it.
            addView(dimmerView)
            addView(root)
        }

        // Starts transparent; onSlide and settleSheet raise it as the sheet appears.
        dimmerView.alpha = 0f

        root.setOnClickListener {
            dismiss()
        }

        sheetRoot = root
    }

    final override val container: ViewGroup get() = sheetRoot

    protected open fun getSheetContent(): View = sheetContainer

    protected open fun onStateChanged(bottomSheet: View, newState: Int) {
        // Overrides must call super to keep hiding the sheet tied to dismissing the dialog.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismiss()
        }
    }

    protected open fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    final override fun onGlobalLayout() {
        // Removed at once, so this setup runs only after the first layout pass.
        sheetContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

        setupWindowInsets(sheetRoot) { view, windowInsets, rootPadding, mCombinedPadding ->
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = mCombinedPadding.top + windowInsets.systemWindowInsetTop
            }

            // Called inside the root's insets callback, after the top margin is set, so the sheet
            // only moves once that margin is in place.
            settleSheet(shouldShowDimmer())
        }

        val sheetContent = getSheetContent()
        setupWindowInsets(sheetContent) { view, windowInsets, rootPadding, mCombinedPadding ->
            view.updatePadding(bottom = rootPadding.bottom + windowInsets.systemWindowInsetBottom)
        }
    }

    override fun bindView() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before the callback is registered so that settleSheet ignores any insets pass from
        // here on.
        dismissing = true
        addHiddenCallback(sheetBehavior, ::removeViews)
    }
}
