/*
 * Describes one launcher shortcut as a set of read-only getters: its target activity, package, id,
 * icon at a given density, labels, launch intents, rank, categories and state flags. Only the
 * label has a default: it takes the short label, else the disabled message, else an empty string,
 * so it is never null.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

interface ShortcutInfo4 {
    fun getActivity(): ComponentName
    fun getId(): String
    fun getIcon(density: Int): Drawable?
    fun getLabel(): String
            = getShortLabel()?.toString()
            ?: getDisabledMessage()?.toString()
            ?: ""
    fun getPackageName(): String
    fun isEnabled(): Boolean
    fun getLongLabel(): CharSequence
    fun getShortLabel(): CharSequence?
    fun getDisabledMessage(): CharSequence?
    fun getIntents(): Array<Intent>
    fun getRank(): Int
    fun getCategories(): Set<String>
    fun getLastChangedTimestamp(): Long
    fun getUserSerial(): Long
    fun isDynamic(): Boolean
    fun isPinned(): Boolean
    fun isDeclaredInManifest(): Boolean
    fun isImmutable(): Boolean
}
