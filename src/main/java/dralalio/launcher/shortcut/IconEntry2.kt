/*
 * Builds and edits shortcut entities (ShortcutInfo3) for the launcher. Three factories each read a
 * different source into one shared field set, which newEntry assigns: a legacy install-shortcut
 * Intent, a ShortcutInfo4 app shortcut, and a SesameShortcut. Each factory tags its entry with a
 * sourceType of 1, 0 or 2 respectively. All three resolve a priority through lookupRank and write
 * it to both appId and fallbackAppId. The apply methods overlay a custom label or icon and stash
 * the original so it can be restored later; copyFrom carries these overlays from one unsaved entry
 * to another.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.BitmapDrawable
import android.os.Parcelable
import app.purchase.AppKey as ComponentUserKey
import app.purchase.DWKp2F7PS0
import app.purchase.LabelFormatter as LabelSanitizer
import dralalio.launcher.core.DialogHost
import dralalio.launcher.icon.IconData
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.LauncherUtil
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

object IconEntry2 {
    @Suppress("DEPRECATION")
    fun fromIntent(
        dialogHost: DialogHost,
        labelSanitizer: LabelSanitizer,
        launchIntent: Intent,
        sourceId: Int = 0,
    ): ShortcutInfo3 {
        // If any of the three hasCompatibleExtra checks fails, the whole intent is rejected before
        // any extra is read.
        if (!LauncherUtil.hasCompatibleExtra(launchIntent, Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java) ||
            !LauncherUtil.hasCompatibleExtra(launchIntent, Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java) ||
            !LauncherUtil.hasCompatibleExtra(launchIntent, Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java)
        ) {
            throw EntityException("shortcut intent invalid")
        }
        val shortcutIntent = launchIntent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
            ?: throw EntityException("launch intent null")
        // An explicit component's package takes precedence over the intent's package. If both are
        // absent the entry is stored with an empty package name.
        val packageName = shortcutIntent.component?.packageName ?: shortcutIntent.getPackage()
        val iconOrStub = launchIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON)
        var resName: String? = null
        // A missing icon extra gives null here, which is not a Bitmap, so a null extra falls
        // through to the icon-resource branch.
        val iconData: IconData? = iconOrStub.let {
            val drawable: Drawable? = if (it is Bitmap) {
                BitmapDrawable(dialogHost.context.resources, it)
            } else {
                // The icon resource is only consulted when the icon extra is not a bitmap
                val iconRes = launchIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
                if (iconRes is Intent.ShortcutIconResource) {
                    resName = iconRes.resourceName
                    // resName is set only on this path, so iconUri ends up non-null only when the
                    // icon came from a ShortcutIconResource.
                    dialogHost.iconManager.loadShortcutIcon(iconRes, 0)
                } else {
                    null
                }
            }
            // When no drawable could be produced, iconData stays null and the entry gets null icon
            // bytes and an icon color of 0.
            drawable?.let { d -> dialogHost.iconManager.createIconData(d, dialogHost.userCache.myUser) }
        }
        val userSerial: Long = dialogHost.userCache.mySerial
        val name = launchIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
            ?: throw EntityException("shortcut doesn't have a label")
        // Legacy shortcuts have no component key or activity, so the rank comes only from the
        // package-level lookup, or 0 when there is no package.
        val priority = lookupRank(dialogHost, null, packageName)
        // The flag is added before serializing so that the stored URI carries it.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val intentText = try {
            shortcutIntent.toUri(0)
        } catch (e: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }
        return newEntry(
            sourceId = sourceId,
            packageName = packageName ?: "",
            activity = null,
            userSerial = userSerial,
            shortcutId = "",
            intentUri = intentText,
            categories = "",
            label = name,
            sanitizedLabel = labelSanitizer.format(name),
            flags = 0,
            iconBytes = iconData?.bytes,
            iconResId = iconData?.color ?: 0,
            lastChanged = System.currentTimeMillis(),
            sourceType = 1,
            iconPriority = priority,
            labelPriority = priority,
            iconUri = resName,
        )
    }

    fun fromAppInfo(
        dialogHost: DialogHost,
        labelSanitizer: LabelSanitizer,
        source: ShortcutInfo4,
        residual: Boolean,
        replacedBy: ComponentUserKey? = null,
        sourceId: Int = 0,
    ): ShortcutInfo3 {
        // The serial is checked before it is used to resolve the user that createIconData
        // receives.
        val userSerial = source.getUserSerial()
        LauncherUtil.checkSerialNumber(userSerial)
        val user = dialogHost.userCache.getUserForSerial(source.getUserSerial())
        val icon: Drawable? = source.getIcon(dialogHost.iconManager.currentIconSize())
        val fromIcon = icon?.let { dialogHost.iconManager.createIconData(it, user) }
        val shortLabel = source.getShortLabel()?.toString()
        val label = source.getLabel()
        val packageName = source.getPackageName()
        val activity = source.getActivity().className
        // Only residual entries look up a rank; all others get priority 0 for both icon and label.
        val priority = if (residual) lookupRank(dialogHost, replacedBy, packageName, activity, userSerial) else 0
        val shortcutId = source.getId()
        val sanitizedLabel = labelSanitizer.format(label)
        // The short label is kept only when it differs from the full label; for example, a short
        // label "Mail" with label "Mail" gives null.
        val label2 = shortLabel.takeIf { it != label }
        // Flag bits: pinned 2, dynamic 4, disabled 8, immutable 16, manifest 32. For example, a
        // pinned, dynamic, enabled shortcut gets 2 or 4 = 6.
        val flags = (if (source.isPinned()) 2 else 0) or
            (if (source.isDynamic()) 4 else 0) or
            (if (source.isEnabled()) 0 else 8) or
            (if (source.isImmutable()) 16 else 0) or
            (if (source.isDeclaredInManifest()) 32 else 0)
        val rank = source.getRank()
        // Newlines separate entries, so a value containing one cannot be stored
        val categories = source.getCategories().takeIf(Set<String>::isNotEmpty)?.joinToString("\n") {
            if (it.contains("\n")) {
                throw EntityException("intent contains separator")
            }
            it
        }.orEmpty()
        // Each intent is stored as a URI on its own line. An empty array gives "", and any URI
        // containing a newline aborts the whole entry.
        val intentText = source.getIntents().takeIf(Array<Intent>::isNotEmpty)?.joinToString("\n") {
            val uri = it.toUri(0)
            if (uri.contains("\n")) {
                throw EntityException("intent contains separator")
            }
            uri
        }.orEmpty()
        return newEntry(
            sourceId = sourceId,
            packageName = packageName,
            activity = activity,
            userSerial = userSerial,
            shortcutId = shortcutId,
            intentUri = intentText,
            categories = categories,
            label = label,
            sanitizedLabel = sanitizedLabel,
            flags = flags,
            iconBytes = fromIcon?.bytes,
            iconResId = fromIcon?.color ?: 0,
            lastChanged = source.getLastChangedTimestamp(),
            sourceType = 0,
            iconPriority = priority,
            labelPriority = priority,
            iconUri = null,
            shortLabel = label2,
            rank = rank,
        )
    }

    /**
     * Tries three lookups in order, and the first hit wins: the replacedBy component's exact path,
     * then this package plus activity under userSerial, then the package alone. Returns 0 when
     * packageName is null or nothing matches.
     */
    private fun lookupRank(
        dialogHost: DialogHost,
        component: ComponentUserKey? = null,
        packageName: String? = null,
        activity: String? = null,
        userSerial: Long = dialogHost.userCache.mySerial,
    ): Int {
        val rankStore = dialogHost.database.appDao()
        if (component != null) {
            val rank = rankStore.findIdByPath(component.packageName, component.className, component.userSerial)
            if (rank != null) {
                return rank.toInt()
            }
        }
        if (packageName == null) {
            return 0
        }
        if (activity != null) {
            val rank = rankStore.findIdByPath(packageName, activity, userSerial)
            if (rank != null) {
                return rank.toInt()
            }
        }
        return rankStore.findId(packageName, userSerial) ?: 0
    }

    fun copyFrom(source: ShortcutInfo3, dest: ShortcutInfo3) {
        // Both entries must be unsaved (id 0); otherwise check throws IllegalStateException.
        check(source.id == 0 && dest.id == 0)
        val sourceFlags = source.flags
        dest.appId = source.appId
        dest.fallbackAppId = source.fallbackAppId
        dest.usage = source.usage
        val customIcon = sourceFlags and 64
        val customLabel = sourceFlags and 128
        // Bits 32, 64 and 128 from source are ORed into dest's existing flags. The copy can set
        // these bits on dest but never clears them.
        dest.flags = dest.flags or (sourceFlags and 32) or customIcon or customLabel
        // The custom icon and label values are copied only when source has them. The stashed
        // originals at the end are copied unconditionally.
        if (customIcon == 64) {
            dest.icon = source.icon
            dest.iconColor = source.iconColor
        }
        if (customLabel == 128) {
            dest.label = source.label
            dest.normalizedLabel = source.normalizedLabel
        }
        dest.originalIcon = source.originalIcon
        dest.originalIconColor = source.originalIconColor
        dest.originalLabel = source.originalLabel
        dest.usage = source.usage
    }

    // Flag 128 marks a custom label; the original is stashed so it can be restored
    fun applyLabel(entry: ShortcutInfo3, labelSanitizer: LabelSanitizer, labelText: String?) {
        // Flag 128 doubles as the marker that originalLabel holds the stashed value.
        val hasStashedLabel = (entry.flags and 128) == 128
        val hasCustomLabel = labelText != null
        if (hasCustomLabel) {
            // Stashes only on the first customization, so repeated custom labels keep the true
            // original. Example: label "A", set "B", then set "C": originalLabel stays "A", and
            // clearing restores "A".
            if (!hasStashedLabel) {
                entry.originalLabel = entry.label
            }
            entry.label = labelText.toString()
        } else {
            if (!hasStashedLabel) {
                // Clearing a label that was never customized changes nothing, not even
                // normalizedLabel.
                return
            }
            entry.label = entry.originalLabel ?: entry.label
            entry.originalLabel = null
        }
        val flags = entry.flags
        entry.flags = if (hasCustomLabel) flags or 128 else flags and 128.inv()
        // normalizedLabel is recomputed from whichever label is now current, custom or restored.
        entry.normalizedLabel = labelSanitizer.format(entry.label)
    }

    // Flag 64 marks a custom icon; the original is stashed so it can be restored
    fun applyIcon(entry: ShortcutInfo3, iconData: IconData?) {
        // Flag 64 likewise marks that originalIcon and originalIconColor hold the stashed icon.
        val hasStashedIcon = (entry.flags and 64) == 64
        val hasCustomIcon = iconData != null
        if (hasCustomIcon) {
            if (!hasStashedIcon) {
                entry.originalIcon = entry.icon
                entry.originalIconColor = entry.iconColor
            }
            entry.icon = iconData!!.bytes
            entry.iconColor = iconData.color
        } else {
            if (!hasStashedIcon) {
                return
            }
            // Restoring brings back the stashed bytes and color, then resets the stash to null and
            // 0.
            entry.icon = entry.originalIcon
            entry.iconColor = entry.originalIconColor
            entry.originalIcon = null
            entry.originalIconColor = 0
        }
        val flags = entry.flags
        entry.flags = if (hasCustomIcon) flags or 64 else flags and 64.inv()
    }

    fun setOptionFlag(entry: ShortcutInfo3, enabled: Boolean) {
        val flags = entry.flags
        // Toggles only bit 2, the same bit fromAppInfo sets for pinned shortcuts; all other bits
        // are left as they were.
        entry.flags = if (enabled) flags or 2 else flags and 2.inv()
    }

    fun fromSesameShortcut(
        dialogHost: DialogHost,
        labelSanitizer: LabelSanitizer,
        newShortcut: SesameShortcut,
        replacedBy: ComponentUserKey?,
        replacesIntent: ShortcutAction,
        sourceId: Int = 0,
    ): ShortcutInfo3 {
        val type = newShortcut.type
        // Sesame entries of type "appComponent" are rejected, so this path builds only non-app
        // shortcuts.
        if (type == "appComponent") {
            throw EntityException("Shortcut is an app")
        }
        val packageName = newShortcut.packageName
        // Activity is null when componentName is absent, or when unflattenFromString cannot parse
        // it.
        val activity = newShortcut.componentName?.let { raw ->
            ComponentName.unflattenFromString(raw)
        }?.className
        val priority = lookupRank(dialogHost, replacedBy, packageName, activity)
        // These three types get their label passed through DWKp2F7PS0.hwJC3y0u467tolEi2RdkNbwbDL4y
        // and carry flag 256 on the entry.
        val shouldFacetWrap = type == "quickSearch" || type == "tempDeepLink" || type == "suggestion"
        var originalLabel = newShortcut.plainLabel
        if (shouldFacetWrap) {
            originalLabel = DWKp2F7PS0.hwJC3y0u467tolEi2RdkNbwbDL4y(originalLabel)
        }
        return newEntry(
            sourceId = sourceId,
            packageName = packageName ?: "",
            activity = activity,
            userSerial = dialogHost.userCache.mySerial,
            shortcutId = newShortcut.type,
            intentUri = replacesIntent.intent.toUri(0),
            categories = "",
            label = originalLabel,
            sanitizedLabel = labelSanitizer.format(originalLabel),
            flags = if (shouldFacetWrap) 256 else 0,
            iconBytes = null,
            iconResId = 0,
            lastChanged = System.currentTimeMillis(),
            sourceType = 2,
            iconPriority = priority,
            labelPriority = priority,
            iconUri = newShortcut.iconUri?.toString(),
        )
    }

    // The entity is a Room class with public fields; this fills one in from the values above
    // (row id 0: Room gives it an id on insert).
    private fun newEntry(
        sourceId: Int, packageName: String, activity: String?, userSerial: Long, shortcutId: String,
        intentUri: String, categories: String, label: String, sanitizedLabel: String, flags: Int,
        iconBytes: ByteArray?, iconResId: Int, lastChanged: Long, sourceType: Int, iconPriority: Int,
        labelPriority: Int, iconUri: String?, shortLabel: String? = null, rank: Int = 0,
    ) = ShortcutInfo3().also {
        // sourceId defaults to 0 in every factory; a nonzero value gives the entry an existing id.
        it.id = sourceId
        it.packageName = packageName
        it.className = activity
        it.user = userSerial
        it.shortcutId = shortcutId
        it.launchIntents = intentUri
        it.categories = categories
        it.label = label
        it.normalizedLabel = sanitizedLabel
        it.flags = flags
        it.icon = iconBytes
        it.iconColor = iconResId
        it.timeStamp = lastChanged
        it.type = sourceType
        // Every factory passes the same priority value for both, so appId and fallbackAppId start
        // out equal.
        it.appId = iconPriority
        it.fallbackAppId = labelPriority
        it.iconRes = iconUri
        // The short label argument is written to longLabel; only fromAppInfo passes one, so other
        // entries get null here.
        it.longLabel = shortLabel
        it.rank = rank
    }
}
