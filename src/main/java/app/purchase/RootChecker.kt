/*
 * Wraps libsu's Shell.rootAccess() answer in a RootAccess holder.
 */
package app.purchase

import com.topjohnwu.superuser.Shell

/**
 * Asks whether a root shell can be had, for the lock screen's root workaround.
 */
class RootChecker {
    class RootAccess(val isRootAvailable: Boolean)

    fun rootAccess(): RootAccess = RootAccess(Shell.rootAccess())
}
