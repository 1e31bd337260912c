/*
 * Shows one page of a preference tree: it inflates a layout into the host's container, binds a
 * PreferencesAdapter over the event's PreferenceScreen to a RecyclerView, and pushes the list
 * below the toolbar background. When the adapter is about to open a sub-screen, the page sends the
 * view model a new ChildEvent whose parent is this page's event. Back sends the parent event
 * instead. animateOut clears the adapter listener and, once its animation ends, detaches the
 * adapter and removes the root view.
 */
package app.purchase

import android.animation.AnimatorInflater
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsViewModelOwner
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.ViewAnimations

open class SettingsScreen(
    protected val host: SettingsViewModelOwner,
    private val item: ChildEvent,
    private val layoutId: Int = R.layout.settings_screen_default,
    hideLogo: Boolean = false,
) : PreferencesAdapter.BeforeScreenChangeListener {

    protected val core = host.launcherContext
    private val context = core.context

    private val container = host.container

    /**
     * The layout is inflated without attaching and then added by hand. The cast throws if the
     * layout's root is not a ViewGroup.
     */
    protected val root: ViewGroup = host.dialogManager.layoutInflater.inflate(layoutId, container, false).also {
        container.addView(it)
    } as ViewGroup

    /**
     * Applies the toolbar offset once the list has real sizes. It removes itself first, because
     * each run adds the toolbar height to paddingTop again.
     */
    private class ClipOnLayoutListener(
        private val recyclerView: RecyclerView,
        private val screen: SettingsScreen,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            v.removeOnLayoutChangeListener(this)
            val toolbarBg = screen.getToolbarBackground()
            if (toolbarBg != null) {
                val height = toolbarBg.height
                // Clipping starts at half the toolbar height and has no bottom limit. For example,
                // a 112 px toolbar gives a clip top of 56.
                recyclerView.clipBounds = Rect(0, (height / 2f).toInt(), recyclerView.width, Int.MAX_VALUE)
                // The toolbar height is added to the existing padding, so a paddingTop of 16 with
                // a 112 px toolbar becomes 128.
                recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    height + recyclerView.paddingTop,
                    recyclerView.paddingRight,
                    recyclerView.paddingBottom
                )
                recyclerView.scrollToPosition(0)
            }
        }
    }

    private val adapter =
        PreferencesAdapter(item.child).apply {
            stateListAnimator =
                AnimatorInflater.loadStateListAnimator(
                    context,
                    R.anim.selection_scale_down
                )

            beforeScreenChangeListener = this@SettingsScreen
        }

    private val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@SettingsScreen.adapter

        // Until a layout pass finishes, the toolbar's height and the list's width are not final,
        // so the offset waits for the listener. This initializer calls the open
        // getToolbarBackground while the object is being built, so an override runs before the
        // subclass's own fields are set.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(ClipOnLayoutListener(this, this@SettingsScreen))
        } else {
            val toolbarBg = getToolbarBackground()
            if (toolbarBg != null) {
                val height = toolbarBg.height
                clipBounds = Rect(0, (height / 2f).toInt(), width, Int.MAX_VALUE)
                setPadding(paddingLeft, height + paddingTop, paddingRight, paddingBottom)
                scrollToPosition(0)
            }
        }
    }

    /**
     * Runs after the property initializers above, so adapter.currentScreen is already available.
     */
    init {
        root.findViewById<View>(R.id.niagara_logo)?.setVisible(!hideLogo)
        root.findViewById<TextView>(R.id.header_text_view).also {
            val header = adapter.currentScreen
            // A titleRes of -1 means no resource, so the plain title is used. If neither is set,
            // construction throws.
            it.text = when {
                header.titleRes != -1 -> it.context.getString(header.titleRes)
                !header.title.isNullOrEmpty() -> header.title
                else -> throw IllegalStateException()
            }
        }

        val motionLayout = root.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout)
        motionLayout.setupWindowInsets { view, insets, _, _ ->
            view.updatePadding(top = insets.systemWindowInsetTop)
        }
        motionLayout.setRubberBandLayout(root.findViewById<RubberBandLayout>(R.id.rubber_band_layout))
    }

    fun animateIn() {
        root.run {
            alpha = 0f
            // The view grows from about 1/1.07 of its size back to full size. It waits 175 ms and
            // then animates for 175 ms, 350 ms in all.
            scaleX = 0.9345794f // 1 / 1.07f
            scaleY = 0.9345794f
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(175)
                .setDuration(175)
                .setInterpolator(ViewAnimations.enterInterpolator)
                .withLayer()
        }
    }

    open fun animateOut() {
        // Cleared first, so screen changes during the exit animation are not sent to the view
        // model.
        adapter.beforeScreenChangeListener = null
        root.animate()
            .scaleX(0.9345794f) // 1 / 1.07f
            .scaleY(0.9345794f)
            .alpha(0f)
            .setDuration(175)
            .setInterpolator(ViewAnimations.exitInterpolator)
            .setStartDelay(0L)
            .withEndAction {
                // The adapter is detached and the view removed only after the fade ends, so the
                // content stays visible while it animates.
                recyclerView.adapter = null
                container.removeView(root)
            }
    }

    /**
     * Returns true after sending the parent event, and false on a root page that has no parent.
     */
    open fun onBackPressed(): Boolean =
        item.parent?.run {
            host.viewModel.dispatch(this)
            true
        } ?: false

    protected open fun getToolbarBackground(): View? =
        root.findViewById(R.id.toolbar_background)

    override fun beforeScreenChange(child: PreferenceScreen): Boolean {
        // Looks up the sub-screen by its key under this page's node. If found, the new event links
        // back to item so that back returns here. If not, the error is logged. Either way the
        // method returns false.
        item.node.findChildByKey(child.key)?.let {
            host.viewModel.dispatch(ChildEvent(it, child, item))
            return false
        } ?: run {
            ErrorHandler.logError(IllegalStateException("Children ${child.key} not found in parent ${item.child.key}"))
            return false
        }
    }

    companion object

    /**
     * Each event points to its parent, which forms a chain up to the root page that onBackPressed
     * walks up one step at a time.
     */
    class ChildEvent(val node: PrefItem, val child: PreferenceScreen, val parent: ChildEvent? = null)
}
