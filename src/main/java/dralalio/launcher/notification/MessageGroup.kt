/*
 * Collects notification messages under one title, tied to the sender of the first message, and
 * builds an avatar drawable for that sender.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import dralalio.launcher.R
import app.purchase.CharacterDrawable
import common.getColorCompat
import common.normalize
import java.util.ArrayList

internal class MessageGroup(private val title: CharSequence?, firstMessage: NotificationMessage) {
    val sender: Person? = firstMessage.sender
    /**
     * The list starts with the first message. The capacity of 6 only presizes it; later messages
     * are still appended without limit.
     */
    val messages: MutableList<NotificationMessage> = ArrayList<NotificationMessage>(6).also { it.add(firstMessage) }

    /**
     * Prefers the sender's own icon. Failing that, it draws a CharacterDrawable from the
     * normalized sender name. Returns null when there is no sender, or when the sender has neither
     * an icon that loads nor a non-empty name.
     */
    fun makeIcon(context: Context, primaryColor: Int): Drawable? {
        val sender = sender
        if (sender != null) {
            sender.icon?.loadDrawable(context)?.let { return it }
            sender.name?.takeIf { it.isNotEmpty() }?.let {
                val normalizedSender = it.normalize()
                val placeholderColor = context.getColorCompat(R.color.on_background_dark)
                return CharacterDrawable(context, normalizedSender, placeholderColor, primaryColor)
            }
        }
        return null
    }

    fun addMessage(message: NotificationMessage) {
        messages.add(message)
    }

    override fun toString(): String =
        "AAL53xy6dtM9dEEU(JgLz=$title, PgLkyBiv=$sender, IAL53xy6duc=$messages)"

    companion object
}
