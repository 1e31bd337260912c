/*
 * Wraps every observer in ObserverWrapper, which forwards a change only while the shared pending
 * flag is set and clears that flag on first delivery. Wrappers made by observeForever are kept in
 * a list so that removeObserver can find them from the unwrapped observer.
 */
package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

// Delivers each value set through setEventValue to observers only once.
open class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)
    private val observers = ArrayList<ObserverWrapper>(2)

    override fun removeObserver(observer: Observer<in T>) {
        when (observer) {
            is ObserverWrapper -> super.removeObserver(observer)
            else -> {
                // Collects every wrapper around this observer, so one registered twice is fully
                // removed.
                val list = observers.filterTo(ArrayList()) { it.observer == observer }
                if (list.isNotEmpty()) {
                    observers.removeAll(list)
                    list.forEach { super.removeObserver(it) }
                }
            }
        }
    }

    override fun observeForever(observer: Observer<in T>) {
        hasActiveObservers()
        val observerWrapper = ObserverWrapper(observer)
        super.observeForever(observerWrapper)
        observers += observerWrapper
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()
        super.observe(owner, ObserverWrapper(observer))
    }

    inner class ObserverWrapper(val observer: Observer<in T>) : Observer<T> {
        override fun onChanged(t: T?) {
            // compareAndSet lets only the first wrapper reach the value; with two observers, the
            // second finds pending false and gets nothing.
            if (pending.compareAndSet(true, false)) {
                t?.let { observer.onChanged(it) }
                // This reset notifies the wrappers again, but pending is already false, so the
                // null is dropped.
                value = null
            }
        }
    }

    /**
     * A value assigned directly, without this flag, is never forwarded.
     */
    fun setEventValue(t: T?) {
        pending.set(true)
        value = t
    }
}
