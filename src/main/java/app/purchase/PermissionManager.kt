/*
 * Checks and requests Android runtime permissions, turning the system's callback-based permission
 * result into a suspending call, and offers a dialog that asks the user to grant a denied
 * permission. requestPermission registers a one-shot listener on the shared callbacks object,
 * starts the system request with a fixed request code, and maps the answer to GRANTED, DENIED_ONCE
 * or DENIED_FOREVER. The dialog's grant button runs that request in a coroutine launched on the
 * dialog. It opens the app settings screen on DENIED_FOREVER, then dismisses the dialog. The
 * listener is removed after it handles a matching result, or when the waiting coroutine is
 * cancelled, including by the timeout.
 */
package app.purchase

import androidx.core.content.ContextCompat
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The context serves permission checks, feature checks and starting the settings activity, and
 * callbacks delivers activity and permission results to the listeners registered here.
 */
class PermissionManager(
    private val context: Context,
    private val callbacks: ActivityResults
) {

    companion object {
        // Request code used for runtime permission requests started here
        private const val PERMISSION_REQUEST_CODE = 5406
    }

    /**
     * Wraps the single permission in an array because the system API always takes a batch.
     */
    private fun requestSystemPermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    private fun openAppSettings() {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The URI targets the package named here, so the details screen shown is for that
            // package.
            data = Uri.fromParts("package", "dralalio.launcher", null)
            LauncherUtils.setLaunchFlags(this)
            sourceBounds = null
        }

        // Falls back to the default launch options whenever makeLaunchOptions returns null.
        val options = ViewAnimations.makeLaunchOptions(null)
            ?: ViewAnimations.makeDefaultLaunchOptions(context)

        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler.showActivityNotAvailable(context)
        } catch (t: Exception) {
            ErrorHandler.showErrorAndLog(context, t)
        }
    }

    fun hasTelephony(): Boolean =
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)

    /**
     * Request one runtime permission and resume once the system result arrives.
     * The timeout returns DENIED_ONCE so callers can continue without hanging forever.
     */
    suspend fun requestPermission(permission: String): PermissionState {
        // Returning early avoids showing a system prompt for a permission that is already held.
        if (isPermissionGranted(permission)) {
            return PermissionState.GRANTED
        }

        // On timeout, withTimeoutOrNull cancels the inner suspension and yields null, which the
        // elvis at the end maps to DENIED_ONCE. The cancellation also triggers
        // invokeOnCancellation, which unregisters the listener.
        return withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine { continuation ->
                callbacks.observe { ref ->
                    val listener = object : ActivityResults.ActivityResultListener {
                        override fun onPermissionResult(
                            activity: Activity,
                            requestCode: Int,
                            permission: String,
                            granted: Boolean
                        ): Boolean {
                            // Returning false leaves results with any other request code to other
                            // listeners.
                            if (requestCode != PERMISSION_REQUEST_CODE) return false

                            // Remove from callbacks after handling
                            callbacks.removeListener(this)

                            // With rationaleEnabled on, a denial where the system would still show
                            // a rationale gives DENIED_ONCE. With the flag off, every denial gives
                            // DENIED_FOREVER.
                            val result = when {
                                granted -> PermissionState.GRANTED
                                FeatureFlags.rationaleEnabled && activity.shouldShowRequestPermissionRationale(permission) ->
                                    PermissionState.DENIED_ONCE
                                else -> PermissionState.DENIED_FOREVER
                            }
                            // The listener was removed first, so a later result cannot resume this
                            // continuation a second time.
                            continuation.resume(result)
                            return true
                        }

                        // Activity results are never consumed by this listener.
                        override fun onActivityResult(
                            activity: Activity,
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?,
                        ): Boolean = false
                    }
                    // The listener is added before the request starts, so the result cannot arrive
                    // with no listener in place.
                    callbacks.addListener(listener)

                    continuation.invokeOnCancellation {
                        callbacks.removeListener(listener)
                    }
                    // If the activity reference is already cleared, no request is made and the
                    // call waits for the timeout, then returns DENIED_ONCE.
                    ref.get()?.let { activity ->
                        requestSystemPermission(activity, permission, PERMISSION_REQUEST_CODE)
                    }
                }
            }
        } ?: PermissionState.DENIED_ONCE
    }

    /**
     * Show the reusable dialog that asks the user to grant a denied permission.
     */
    fun showPermissionDeniedDialog(host: DialogHost, permission: String, @StringRes messageRes: Int) {
        host.dialogManager.showDialog(false, DeniedDialogAction(messageRes, permission))
    }

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    fun hasLocationPermission(): Boolean =
        isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasCalendarPermission(): Boolean =
        isPermissionGranted(android.Manifest.permission.READ_CALENDAR)

    /**
     * Declared inner so its nested grant action can call requestPermission and openAppSettings on
     * the enclosing manager.
     */
    private inner class DeniedDialogAction(
        @StringRes private val messageRes: Int,
        private val permission: String
    ) : (ConfirmDialog.DialogBuilder) -> Unit {
        override fun invoke(builder: ConfirmDialog.DialogBuilder) {
            builder.setTitleRes(R.string.dialog_permission_required_title)
            builder.setMessageRes(messageRes)
            builder.setPositiveButtonRes(
                R.string.button_grant_permission,
                listener = GrantClickAction()
            )
            builder.setNegativeListener(DismissDialogAction)
            // No icon, and no closing on a button tap: the grant button closes the dialog itself once
            // the request is answered; a sheet that closed on the tap would cancel the request it had
            // just started.
            builder.setIcon(null, false)
        }

        private inner class GrantClickAction : (SimpleSheetDialog, View) -> Unit {
            override fun invoke(dialog: SimpleSheetDialog, view: View) {
                // The suspending request runs inside a coroutine launched on the dialog, and the
                // dialog is dismissed only after the result arrives.
                dialog.launch {
                    when (requestPermission(permission)) {
                        // Only a permanent denial sends the user to settings, because the system
                        // no longer shows its prompt for that permission.
                        PermissionState.DENIED_FOREVER -> openAppSettings()
                        PermissionState.GRANTED, PermissionState.DENIED_ONCE -> Unit
                    }
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * A stateless singleton, so one instance serves every dialog.
     */
    private object DismissDialogAction : (SimpleSheetDialog, View) -> Unit {
        override fun invoke(dialog: SimpleSheetDialog, view: View) = dialog.dismiss()
    }

}
