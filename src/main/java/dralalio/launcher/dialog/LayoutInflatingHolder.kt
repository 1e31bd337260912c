/*
 * Base presenter that inflates a subclass's layoutResId into a container, which is the host's
 * container unless a subclass overrides it.
 */
package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup

abstract class LayoutInflatingHolder<DM : DialogModel>(host: DialogHost, model: DM)
    : DialogPresenter<DM>(host, model) {

    protected val layoutInflater = host.dialogManager.layoutInflater

    protected open val container: ViewGroup = host.container

    protected abstract val layoutResId: Int

    fun inflateIntoContainer(): ViewGroup {
        // attachToRoot is false, so the inflated view itself is returned; the cast fails unless
        // the layout's root is a ViewGroup.
        return layoutInflater.inflate(layoutResId, container, false).also { view ->
            container.addView(view)
        } as ViewGroup
    }
}
