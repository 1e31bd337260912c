package common

import timber.log.Timber

/**
 * Reports an error that was caught so it does not crash the app.
 */
object ErrorLog {
    fun report(e: Throwable) {
        Timber.e(e)
    }
}
