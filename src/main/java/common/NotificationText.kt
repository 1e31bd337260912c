/*
 * Stateless helpers for notification views: the start of a day, an avatar letter, colour lookup,
 * joining lines, the last message and resolving a notification's colour.
 */
package common

import android.app.Notification
import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import dralalio.launcher.notification.NotificationMessage
import java.util.Calendar

/** Moves the calendar back to midnight of its day. */
fun Calendar.startOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** The letter an avatar shows for a name: its first letter or digit, upper case. */
fun CharSequence.normalize(): Char = (firstOrNull { it.isLetterOrDigit() } ?: first()).uppercaseChar()

/**
 * This wraps ContextCompat.getColor, which throws if the id is not a colour resource.
 */
@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** The non-empty lines joined with line breaks, or null when there are none. */
fun Array<CharSequence?>.joinLines(): CharSequence? =
    filterNot { it.isNullOrEmpty() }.takeIf { it.isNotEmpty() }?.joinToString("\n")

/**
 * Throws NoSuchElementException on an empty list.
 */
fun List<NotificationMessage>.lastMessage(): NotificationMessage = last()

/**
 * resolveColor ORs in 0xFF000000 to force full alpha, so 0x00336699 becomes 0xFF336699, while
 * COLOR_DEFAULT maps to DEFAULT_COLOR.
 */
object ColorUtils {
    private const val DEFAULT_COLOR = 0xFF757575.toInt()

    /** A notification's colour made opaque; the default colour when the app set none. */
    @ColorInt
    fun resolveColor(color: Int): Int =
        if (color == Notification.COLOR_DEFAULT) DEFAULT_COLOR else color or 0xFF000000.toInt()
}
