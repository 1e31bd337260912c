/*
 * Turns fused location provider lookups into suspend calls: one reads the cached last location,
 * and the other waits for a fresh fix using a request such as the one createLocationRequest builds
 * (balanced accuracy, one update). Both return null instead of throwing when location permission
 * is missing.
 */
package dralalio.launcher.util

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object LocationUtil {
    suspend fun getLastLocation(provider: FusedLocationProviderClient): Location? = suspendCoroutine { c ->
        try {
            provider.lastLocation.apply {
                addOnSuccessListener { c.resume(it) }
                // A failed task resumes with null, so callers cannot tell a failure from having no
                // cached fix.
                addOnFailureListener { c.resume(null) }
            }
        } catch (e: SecurityException) {
            c.resume(null)
        }
    }

    suspend fun getCurrentLocation(
        provider: FusedLocationProviderClient,
        request: LocationRequest,
    ): Location? {
        LauncherUtil.assertNotOnMainThread()
        // If no result arrives within 10 seconds, withTimeout throws TimeoutCancellationException
        // rather than returning null.
        return withTimeout(10_000L) {
            suspendCancellableCoroutine { c ->
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        c.resume(result.lastLocation)
                    }
                }

                try {
                    // Results are delivered on the main looper, so the callback runs there even
                    // though the caller is on another thread.
                    provider.requestLocationUpdates(request, callback, Looper.getMainLooper())
                } catch (e: SecurityException) {
                    c.resume(null)
                }
            }
        }
    }

    fun createLocationRequest(): LocationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        numUpdates = 1
        // Matches the 10-second timeout in getCurrentLocation.
        setExpirationDuration(10_000L)
    }
}
