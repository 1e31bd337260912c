/*
 * Holds at most one current DialogModel in LiveData and keeps each observing DialogHost's
 * presenter in step with it. The show, replace and dismiss calls all change that single value, and
 * each calls onCreated on the outgoing model first. observeOwner must run for a host before that
 * host reacts. From then on, each change either builds a presenter through enqueueDialog, rebinds
 * the existing one or destroys it. setValue is used, so changes must come from the main thread.
 */
package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleObserver

class DialogManager(private val context: Context) : LifecycleObserver
{
    private val holder = MutableLiveData<DialogModel>()

    //------------------------------------------------------------------------------
    // Enqueue Model
    //------------------------------------------------------------------------------

    private fun enqueueDialog(host: DialogHost, dialog: DialogModel)
    {
        val me = dialog.owner
        val it = host.dialogHistory

        // A host whose dialogHistory is NONE never gets a presenter.
        if (it == DialogDestination.NONE) {
            return
        }

        // The first host to present a model claims it through owner. Hosts with a different
        // dialogHistory then skip that model.
        if (me != null && me != it) {
            return
        }

        dialog.owner = it
        host.presenter = dialog.createPresenter(host)
    }

    fun dismissDialog(dialog: DialogModel?, animated: Boolean): Boolean
    {
        // If no dialog is showing, the call returns false.
        val it = holder.value ?: return false

        if (dialog != null) {
            // A non-null argument dismisses only if it is the current model. A stale reference
            // leaves the current dialog alone.
            if (dialog != it) {
                return false
            }
        }

        // An animated dismiss applies only to animated models. dismiss(true) on a non-animated
        // dialog returns false and leaves it showing. dismissCurrent inherits this.
        if (animated && !it.isAnimated()) {
            return false
        }

        holder.value?.onCreated()
        // Setting null makes every observer destroy its host's presenter.
        holder.setValue(null)

        return true
    }

    //------------------------------------------------------------------------------
    // Main API
    //------------------------------------------------------------------------------

    val currentDialog: DialogModel?
        get() = holder.value

    val isShowing: Boolean
        get() = currentDialog != null

    fun showDialog(
        animated: Boolean = true,
        builder: ConfirmDialog.DialogBuilder.() -> Unit
    ) {
        replaceDialog(ConfirmDialog(context, animated, builder))
    }

    /** Shows a dialog built by the caller, in place of the current one. */
    fun showDialog(dialog: DialogModel) = replaceDialog(dialog)

    /** showDialog for callers that name the built sheet a detached dialog. */
    fun showDetachedDialog(animated: Boolean, builder: ConfirmDialog.DialogBuilder.() -> Unit) =
        showDialog(animated, builder)

    fun dismiss(animated: Boolean): Boolean {
        return dismissDialog(null, animated)
    }

    open fun dismissCurrent(): Boolean {
        return dismiss(true)
    }

    fun dismissIfDismissible() {
        holder.value?.also {
            // dismiss(false) always passes the animation check, so only isCancelable decides.
            if (it.isCancelable()) {
                dismiss(false)
            }
        }
    }

    fun replaceDialog(dialog: DialogModel?)
    {
        // This skips dismissDialog's checks. Passing null clears any current dialog
        // unconditionally.
        holder.value?.onCreated()
        holder.setValue(dialog)
    }

    //------------------------------------------------------------------------------
    // Dialog Implementation
    //------------------------------------------------------------------------------

    fun observeOwner(host: DialogHost)
    {
        // The observer is bound to the host's lifecycle, so LiveData stops calling it once the
        // host is destroyed. LiveData also redelivers the current value when the host becomes
        // active again.
        holder.observe(host, object : Observer<DialogModel?> {
            override fun onChanged(dialog: DialogModel?) {
                if (dialog != null) {
                    val presenter = host.presenter
                    // A host below STARTED drops its presenter instead of showing. A later
                    // redelivery rebuilds it.
                    if (!host.lifecycle.currentState
                            .isAtLeast(Lifecycle.State.STARTED)
                    ) {
                        // not active
                        presenter?.onDestroy()
                        host.presenter = null
                        return
                    }

                    if (presenter != null) {
                        // A presenter for another model is replaced by one built for the new
                        // model.
                        if (presenter.model != dialog) {
                            presenter.onDestroy()
                            enqueueDialog(host, dialog)
                            return
                        }
                        // For the same model, the existing presenter only rebinds its view.
                        presenter.bindView()
                    } else {
                        enqueueDialog(host, dialog)
                    }
                } else {
                    host.presenter?.onDestroy()
                    host.presenter = null
                }
            }
        })
    }
}
