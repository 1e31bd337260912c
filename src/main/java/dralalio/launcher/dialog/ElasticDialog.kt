/*
 * Base presenter for dialogs drawn over a dimming backdrop in the host's container. Construction
 * adds the dim view, inflates the subclass's content layout and waits for the content's first
 * layout pass to fade the backdrop in. Tapping the backdrop or finishing a drag on the elastic
 * layout dismisses the dialog, and onDestroy removes the root and dim views from the container.
 */
package dralalio.launcher.dialog

import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ViewAnimations

abstract class ElasticDialog<DM : DialogModel>(
    host: DialogHost, model: DM, contentLayoutRes: Int
) : LayoutInflatingHolder<DM>(host, model),
    ViewTreeObserver.OnGlobalLayoutListener, ElasticDragDismissFrameLayout.DialogHandle {

    private val dimView = layoutInflater.inflate(R.layout.dialog_background_dimm, container, false) as DialogDismissView

    protected val rootView: ViewGroup
    protected val contentView: ViewGroup
    protected val elasticLayout: ElasticDragDismissFrameLayout?

    override val layoutResId: Int = contentLayoutRes

    init {
        container.addView(dimView)

        rootView = inflateIntoContainer()
        contentView = rootView.findViewById(R.id.dialog) ?: rootView
        // Null when the root is not an ElasticDragDismissFrameLayout, in which case no drag
        // listener is registered and only the backdrop tap dismisses.
        elasticLayout = rootView as? ElasticDragDismissFrameLayout
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)

        dimView.setOnClickListener { dismiss() }
        elasticLayout?.addListener(this)
    }

    override fun onDragDismissed() {
        dismiss()
    }

    override fun onDragProgress(progressX: Float, progressY: Float, offsetX: Float, offsetY: Float) {
        // void
    }

    override fun onGlobalLayout() {
        // Removed at once so the fade-in runs only after the first layout pass, not on every later
        // relayout.
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        dimView.alpha = 0f
        ViewAnimations.fadeIn(dimView)
    }

    fun getDimAnimator(): ViewPropertyAnimator {
        return ViewAnimations.fadeOut(dimView)
    }

    override fun onDestroy() {
        super.onDestroy()

        elasticLayout?.removeListener(this)

        host.container.removeView(rootView)
        host.container.removeView(dimView)
    }
}
