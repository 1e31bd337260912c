/*
 * Sends activity results and permission results to every registered listener, and passes posted
 * callbacks on to an activity that observes them. Listeners are kept in a list with no duplicates.
 * Each result goes to all of them in the order they registered. Callbacks given to observe are
 * posted through a SingleLiveEvent. An activity that called observeWeak receives each callback
 * through WeakObserver, which calls it with a weak reference to that activity.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Observer
import dralalio.launcher.ui.DialogHostActivity
import dralalio.launcher.util.SingleLiveEvent
import java.lang.ref.WeakReference

class ActivityResults {
    /**
     * The order of registration is the order of dispatch, and addListener skips a listener that is
     * already present by equals.
     */
    private val listeners = mutableListOf<ActivityResultListener>()
    private val observers: SingleLiveEvent<(WeakReference<DialogHostActivity>) -> Unit> = SingleLiveEvent()
    val resultHolder = HomeCommandDispatcher()

    fun observe(callback: (WeakReference<DialogHostActivity>) -> Unit) {
        observers.setEventValue(callback)
    }

    fun observeWeak(activity: DialogHostActivity) {
        // The activity is passed as the owner of this observation, so only that activity's
        // WeakObserver hands it to posted callbacks.
        observers.observe(activity, WeakObserver(activity))
    }

    fun addListener(listener: ActivityResultListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: ActivityResultListener) {
        listeners.remove(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Iterates over a copy, so listeners may add or remove themselves while activity results
        // are delivered.
        for (listener in ArrayList(listeners)) {
            // The Boolean each listener returns is not checked, so one listener handling a request
            // code does not stop the rest.
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        // This loop also runs over a snapshot, so listeners can unregister while a permission
        // result is delivered.
        for (listener in ArrayList(listeners)) {
            listener.onPermissionResult(activity, requestCode, permission, granted)
        }
    }

    /**
     * Hands each posted callback a weak reference to the observing activity.
     */
    private class WeakObserver(private val activity: DialogHostActivity) : Observer<(WeakReference<DialogHostActivity>) -> Unit> {
        override fun onChanged(value: (WeakReference<DialogHostActivity>) -> Unit) {
            value.invoke(WeakReference(activity))
        }
    }

    interface ActivityResultListener {
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
        fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean
    }
}
