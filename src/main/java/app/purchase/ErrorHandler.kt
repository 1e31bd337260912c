/*
 * Shows short error toasts from string resources and reports throwables to Firebase Crashlytics.
 * Each reported throwable is wrapped in a RuntimeException that carries the optional message.
 * showErrorAndLog combines the two steps: it toasts the generic unknown-error text, then logs.
 */
package app.purchase

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object ErrorHandler {

    @JvmStatic
    @JvmOverloads
    fun logError(e: Throwable, message: String? = null) {
        logException(e, message)

        // An Exception thrown while building or recording the report is caught here and not
        // rethrown to the caller.
        try {
            // With a message, e becomes the cause of a RuntimeException carrying that message;
            // without one, RuntimeException(e) takes e's toString as its message.
            val exc = message?.let { RuntimeException(it, e) }
                    ?: RuntimeException(e)

            FirebaseCrashlytics.getInstance()
                    .recordException(exc)
        } catch (ex: Exception) {
            "logging exception failed: ${ex.message}"
        }
    }

    fun showErrorAndLog(context: Context, e: Throwable, logMessage: String? = null) {
        showMessage(context, R.string.error_unknown)
        logError(e, logMessage)
    }

    fun showUnknownError(context: Context) {
        showMessage(context, R.string.error_unknown)
    }

    fun showMessage(context: Context, id: Int) {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT)
                .show()
    }

    fun showShortcutError(context: Context) {
        // The text depends on whether this launcher is the default home app, and the not-default
        // text is shown as a long toast.
        if (LauncherUtil.isDefaultHomeApp(context)) {
            showMessage(context, R.string.error_shortcut_not_available)
        } else {
            val message = context.getString(R.string.error_shortcut_not_default)
            Toast.makeText(context, message, Toast.LENGTH_LONG)
                    .show()
        }
    }

    fun logException(cause: Throwable, message: String?) {
        val stackTraceMessage = "\nstackTrace: " + cause.stackTrace.joinToString(separator = "\n")

        // The text is composed but not written anywhere.
        "logException: message: $message cause: $cause$stackTraceMessage"
    }

    fun showActivityNotFound(context: Context) {
        showMessage(context, R.string.activity_not_found)
    }

    fun showActivityNotAvailable(context: Context) {
        showMessage(context, R.string.activity_not_available)
    }

}
