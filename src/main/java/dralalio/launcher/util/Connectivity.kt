/*
 * Treats a missing active network, or one that is not connected, as offline, so a null network
 * info counts as offline.
 */
package dralalio.launcher.util

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a network connection. */
object Connectivity {
    @Suppress("DEPRECATION")
    fun isOffline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected != true
    }
}
