package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import app.purchase.awaitLaidOut

abstract class PurchaseBackground(val activity: PurchaseProActivity, layoutId: Int) {

    private val root = activity.rootView
    /**
     * The inflated view is attached to the activity's root as soon as the object is constructed,
     * so construction alone adds it to the screen.
     */
    private val backgroundView = (activity.layoutInflater.inflate(
        layoutId, root, false
    ) as ViewGroup).also { root.addView(it) }

    /** The inflated background view. */
    val rootView: ViewGroup
        get() = backgroundView

    /** The screen shows this background (again). */
    open fun onShown() {}

    /** The screen no longer shows this background. */
    open fun onHidden() {}

    /**
     * Called from [onLaidOut] once [contentView] has been laid out.
     */
    open suspend fun startAnimation() {}

    open fun onBind() {}

    open fun onUnbind() {}

    protected val contentView
        get() = backgroundView
    protected val rootContainer
        get() = root

    /**
     * Runs after [contentView] has been laid out; delegates to [startAnimation] by default.
     */
    open suspend fun onLaidOut() {
        startAnimation()
    }

    suspend fun showAndWaitForAnimation() {
        // Suspends until the background view has a layout, so onLaidOut and onShow can rely on its
        // measured size.
        backgroundView.awaitLaidOut()
        onLaidOut()
    }

    /**
     * Removes only the view this instance added; the root itself stays in place.
     */
    open suspend fun destroyAndWaitForAnimation() =
        root.removeView(backgroundView)
}
