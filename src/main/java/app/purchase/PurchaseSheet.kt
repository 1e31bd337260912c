/*
 * Shows a purchase sheet over the activity's root view and animates it in and out with springs.
 * Construction adds the inflated sheet hidden and waits for the first global layout, when sizes
 * are known. That callback unregisters itself and starts a coroutine that slides the sheet up,
 * then raises the two buttons' elevation in turn. One Y spring animator is shared: entry targets
 * the resting position, while destroyAndWaitForAnimation retargets it below the container before
 * detaching the view. Subclasses must implement bindContent.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewAnimations
import extensions.setupWindowInsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base class for purchase sheet templates.
 * Inflates the sheet layout into the activity's root view, springs it in from the
 * bottom and pads it for the bottom window inset.
 */
abstract class PurchaseSheet(
    val activity: PurchaseProActivity,
    layoutRes: Int = R.layout.purchase_sheet_default
) : ViewTreeObserver.OnGlobalLayoutListener, ItemListener.LayoutListener {

    private val container: ViewGroup = activity.rootView

    protected val sheetView: ViewGroup =
        activity.layoutInflater.inflate(layoutRes, container, false) as ViewGroup

    protected val contentView: ViewGroup
        get() = sheetView
    protected val footnoteView: TextView by LauncherUtil.lazyOf { sheetView.findViewById(R.id.footnote_text_view) }

    protected val headerText: TextView = sheetView.findViewById(R.id.header_text_view)
    protected val primaryButton: TextView = sheetView.findViewById(R.id.button_primary)
    protected val secondaryButton: TextView = sheetView.findViewById(R.id.button_secondary)

    protected val progressText: TextView by LauncherUtil.lazyOf { sheetView.findViewById(R.id.progress_text) }
    protected val progressCircle: View by LauncherUtil.lazyOf { sheetView.findViewById(R.id.progress_circle) }

    private val sheetAnimator = ViewSpringAnimation(sheetView, DynamicAnimation.Y).apply { setSpringParams(150F) }

    init {
        container.addView(sheetView)
        // Kept hidden until animateIn has moved it below the container, so it is never drawn at
        // its laid-out position first.
        sheetView.visibility = View.INVISIBLE
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Keep the sheet content above the bottom system window inset
        setupWindowInsets(sheetView) { view, insets, safe, _ ->
            val offset = safe.bottom + insets.systemWindowInsetBottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, offset)
        }
    }

    // ========== Lifecycle ==========

    override fun onGlobalLayout() {
        // Unregistered first so that later layout passes do not restart the entry animation.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        animateIn()
    }

    abstract fun bindContent()

    private fun animateIn() {
        activity.launch {
            sheetView.y = container.height.toFloat()
            sheetView.visibility = View.VISIBLE
            // The resting position puts the sheet's bottom at the container's bottom; with a 2000
            // px container and a 600 px sheet, Y springs from 2000 to 1400.
            sheetAnimator.value = (container.height - sheetView.height).toFloat()
            sheetAnimator.awaitCompletion()

            springElevation(primaryButton)

            // springElevation returns without waiting, so this delay starts the secondary button's
            // spring 400 ms after the primary one's.
            delay(400)

            springElevation(secondaryButton)
        }
    }

    private fun springElevation(target: View) {
        // Springs the elevation from 0 up to the purchase button dimension, with low stiffness and
        // 0.75 damping, so it overshoots slightly.
        val animation = ViewSpringAnimation(target, ViewAnimations.elevationProperty, 0F)
        val spring = SpringAnimator(0F)
        spring.setStiffness(50F)
        spring.setDampingRatio(0.75F)
        animation.setSpring(spring)
        animation.value = activity.resources.getDimension(R.dimen.elevation_purchase_button)
    }

    private fun updateSheetHeight() {
        // A Y equal to the container height places the sheet's top at the bottom edge, fully off
        // screen.
        sheetAnimator.value = container.height.toFloat()
    }

    suspend fun destroyAndWaitForAnimation() {
        updateSheetHeight()
        sheetAnimator.awaitCompletion()
        // Detached only after the exit spring completes, so the slide-out stays visible.
        container.removeView(sheetView)
    }

    override fun onLayoutChanged(layout: ItemListener) {
        TODO("not implemented")
    }

    companion object
}
