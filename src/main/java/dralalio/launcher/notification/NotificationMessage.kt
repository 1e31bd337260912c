package dralalio.launcher.notification

import android.app.Notification
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.Person
import dralalio.launcher.util.FeatureFlags

@Suppress("unused")

/**
 * A [Notification.Style] class which contains messaging app data.
 */
class NotificationMessage(text: CharSequence?, time: Long, sender: Person?) :
        Notification.Style() {

    /** The text of this message. */
    val text: CharSequence? = text

    /** The time of this message. */
    private val time: Long = time

    /** The sender of this message. */
    val sender: Person? = sender

    /**
     * A label for the sender, with a fallback when the first one is [null];
     * [null] when there is no sender.
     */
    fun getSenderName(): CharSequence? =
            if (sender == null) null
            else sender.name ?: sender.key

    companion object {

        /** Returns a [NotificationMessage] from a message [Bundle]. */
        private fun fromBundle(bundle: Bundle): NotificationMessage? {
            try {
                // A bundle without both "text" and "time" is skipped rather than given default
                // values.
                if (bundle.containsKey("text")
                        && bundle.containsKey("time")) {

                    // With the newer API the sender is a platform Person parcelable, converted to
                    // the compat Person. Otherwise only a plain "sender" name is stored, and a
                    // Person is built from it.
                    val sender: Person? = if (FeatureFlags.newRankingApi) {
                        (bundle.getParcelable<Parcelable>("sender_person")
                                as android.app.Person?)
                                ?.let { Person.fromAndroidPerson(it) }
                    } else {
                        bundle.getCharSequence("sender")
                                ?.let {
                                    // The built Person carries just the name taken from the
                                    // bundle.
                                    Person.Builder()
                                            .setName(it)
                                            .build()
                                }
                    }

                    return NotificationMessage(
                            bundle.getCharSequence("text"),
                            bundle.getLong("time"),
                            sender)
                }
            } catch (ignored: ClassCastException) {
            }

            return null
        }

        /**
         * Returns a [List] of [NotificationMessage]s created from an array of [Bundle]s.
         */
        fun fromBundleArray(parcelables: Array<Parcelable>): List<NotificationMessage> {
            // Entries that are not Bundles, or that fail to parse, are dropped, so the result may
            // be shorter than the array, or empty.
            return parcelables.mapNotNull {
                if (it is Bundle) fromBundle(it) else null
            }
        }
    }

    override fun areNotificationsVisiblyDifferent(other: Notification.Style?): Boolean = other !is NotificationMessage

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=$text, OQ7nyQ6pcvk/=$time, PgLkyBiv=$sender)"
    }
}
