/*
 * Forwards messages and exceptions to Timber at warning level, passing the format and arguments
 * through unchanged.
 */
package app.purchase

import timber.log.Timber

/** Logs what the launcher could not do (no activity for an intent, ...) to the debug log. */
object ShortcutLogger {
    fun log(format: String, vararg args: Any?) {
        Timber.w(format, *args)
    }

    fun logException(e: Throwable) {
        Timber.w(e)
    }
}
