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

    /**
     * Called from [onLaidOut] once [contentView] has been laid out.
     */
    protected open suspend fun onShow() {}

    open fun onBind() {}

    open fun onUnbind() {}

    protected val contentView
        get() = backgroundView
    protected val rootContainer
        get() = root

    /**
     * Runs after [contentView] has been laid out; delegates to [onShow] by default.
     */
    open suspend fun onLaidOut() {
        onShow()
    }

    suspend fun onCreateSuspend() {
        // Suspends until the background view has a layout, so onLaidOut and onShow can rely on its
        // measured size.
        backgroundView.awaitLaidOut()
        onLaidOut()
    }

    /**
     * Removes only the view this instance added; the root itself stays in place.
     */
    open suspend fun onDestroy() =
        root.removeView(backgroundView)
}
