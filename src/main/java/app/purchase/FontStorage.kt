/*
 * Each read of status builds a new Status from the current lock state; UserManagerCompat reports
 * unlocked on platforms before Android 7.
 */
package app.purchase

import android.content.Context
import androidx.core.os.UserManagerCompat

/**
 * Where imported font files are kept: the app's own files folder, which can be used only once the
 * user has unlocked the device (before that, only device-protected storage is open).
 */
class FontStorage(private val context: Context) {
    class Status(val isAvailable: Boolean)

    val status: Status
        get() = Status(UserManagerCompat.isUserUnlocked(context))
}
