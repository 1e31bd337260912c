/*
 * Holds a manifest-declared shortcut built from values that have already been parsed, with intents
 * and categories added after construction, and answers ShortcutInfo4 from those fields. The flags
 * are fixed: declared in the manifest, immutable, and neither dynamic nor pinned.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * A shortcut an app declares in its manifest ("android.app.shortcuts"), as [ShortcutLoader] reads
 * it: the launcher's own copy, for systems whose launcher API does not list them.
 */
class ManifestShortcut(
    private val packageName: String,
    private val id: String,
    private val shortLabel: CharSequence?,
    private val longLabel: CharSequence?,
    private val activity: ComponentName,
    private val userSerial: Long,
    private val disabledMessage: CharSequence?,
    private val icon: Drawable?,
    private val rank: Int,
    private val enabled: Boolean,
) : ShortcutInfo4 {
    /**
     * Stays empty until setIntents is called, so a shortcut that is never given intents reports
     * none.
     */
    private var intents = arrayOf<Intent>()
    private val categories = HashSet<String>()
    /**
     * Taken when the object is built and reported as the last change time.
     */
    private val created = System.currentTimeMillis()

    fun setIntents(intents: Array<Intent>) {
        // An empty array is refused with IllegalArgumentException, and the earlier intents stay.
        require(intents.isNotEmpty()) { "intents cannot be empty" }
        this.intents = intents
    }

    fun addCategories(categories: Set<String>) {
        this.categories.addAll(categories)
    }

    override fun getActivity() = activity
    override fun getId() = id
    override fun getIcon(density: Int) = icon
    override fun getPackageName() = packageName
    override fun isEnabled() = enabled
    /**
     * Falls back to the short label, then to an empty string: with only a short label of "Mail",
     * both getters give "Mail".
     */
    override fun getLongLabel(): CharSequence = longLabel ?: shortLabel ?: ""
    override fun getShortLabel() = shortLabel
    override fun getDisabledMessage() = disabledMessage
    override fun getIntents() = intents
    override fun getRank() = rank
    override fun getCategories(): Set<String> = categories
    override fun getLastChangedTimestamp() = created
    override fun getUserSerial() = userSerial
    override fun isDynamic() = false
    override fun isPinned() = false
    override fun isDeclaredInManifest() = true
    override fun isImmutable() = true
}
