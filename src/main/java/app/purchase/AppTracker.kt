/*
 * Keeps a list of AppListeners and drives each one's pending flag from the platform's package
 * events. A listener added while its package is installed is marked at once. Later add and remove
 * events for that package name mark or clear it. The tracker registers itself with the host for
 * release, and as a LauncherApps callback on the main looper, so package events arrive on the main
 * thread. Release unregisters the callback.
 */
package app.purchase

import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.Releasable

/**
 * Follows whether given packages are installed: each [AppListener] names one package and hears
 * when it comes ([AppListener.markPending]) and goes ([AppListener.clearPending]).
 */
open class AppTracker(host: DialogHost) : LauncherApps.Callback(), Releasable {

    /** Listens for one package; [isPending] is true while it is installed. */
    open class AppListener(val packageName: String) {
        var isPending = false
            private set

        open fun markPending() {
            isPending = true
        }

        open fun clearPending() {
            isPending = false
        }
    }

    private val context = host.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val listeners = mutableListOf<AppListener>()

    init {
        host.registerReleasable(this)
        launcherApps.registerCallback(this, Handler(Looper.getMainLooper()))
    }

    /** Adds [listener]; it hears at once when its package is already installed. */
    fun addListener(listener: AppListener) {
        listeners.add(listener)
        if (isInstalled(listener.packageName)) listener.markPending()
    }

    /**
     * Any package lookup that does not throw NameNotFoundException counts as installed; flags 0
     * asks for no extra package data.
     */
    private fun isInstalled(packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun onPackageAdded(packageName: String, user: UserHandle) {
        // Only listeners whose flag would change are called, so an add event never repeats
        // markPending. The user handle is not looked at, so a package added in any profile counts.
        listeners.filter { it.packageName == packageName && !it.isPending }.forEach { it.markPending() }
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        listeners.filter { it.packageName == packageName && it.isPending }.forEach { it.clearPending() }
    }

    /**
     * Package changes and availability events for whole package sets are ignored; only single add
     * and remove events move the flag.
     */
    override fun onPackageChanged(packageName: String, user: UserHandle) {}

    override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {}

    override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {}

    override fun release() {
        try {
            // A failure to unregister is logged rather than thrown, so release itself does not
            // throw it.
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            ErrorHandler.logError(e)
        }
    }
}
