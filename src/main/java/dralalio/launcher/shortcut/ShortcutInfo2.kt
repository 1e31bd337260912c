/*
 * Wraps a stored shortcut record (ShortcutInfo3) as a launcher list item and opens it in one of
 * four ways, chosen by its item type. The constructor fixes the shortcut id, and update copies the
 * record's type, flag bits, label data and newline-separated launch intents into this object.
 * onOpen later reads that state: type 0 goes through the shortcut manager's activity start, type 1
 * starts its parsed intents, type 2 passes its first intent to the shortcut manager, and type 3
 * opens as a folder. createDrawable and loadIcon build the icon from the same record's flags, type
 * and stored bitmap.
 */
package dralalio.launcher.shortcut

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import android.graphics.Rect
import app.purchase.ActionItemSource
import app.purchase.Anchor
import androidx.core.content.ContextCompat
import app.purchase.ErrorHandler
import app.purchase.Item
import app.purchase.ItemHolder
import app.purchase.PackageUserKey
import app.purchase.TintedDrawable

import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.CharacterItem
import dralalio.launcher.sesame.SesameIconFactory
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations

import java.net.URISyntaxException

import kotlinx.coroutines.launch

/**
 * The user key turns the record's user serial into a user through userCache and uses the
 * launcher's own user when the serial resolves to null.
 */
class ShortcutInfo2(f: DialogHost, fk: ShortcutInfo3) : ActionItemSource(f, PackageUserKey(f, fk.packageName, f.userCache.getUserForSerial(fk.user) ?: f.userCache.myUser), Anchor(fk.id, 2)) {
    private var flags = 0
    private var itemType = 0
    private val shortcutId: String
    private var enabled = true
    private var intents = arrayOf<Intent>()

    /**
     * update compares ids against shortcutId, so the id must be assigned before update runs.
     */
    init {
        this.shortcutId = fk.shortcutId
        update(fk)
    }

    // Asks for the call permission when a direct-call intent was refused; true if a request was started
    private fun requestPermissionIfRequired(f: DialogHost, intent: Intent): Boolean {
        // Returns false so that the caller reports the original SecurityException.
        if (FeatureFlags.USE_SHORTCUT_ACTIVITY || !FeatureFlags.CALL_PERMISSION_ENABLED) {
            return false
        }
        if (intent.component == null && intent.action == Intent.ACTION_CALL) {
            val permissionManager = f.permissionManager
            if (!permissionManager.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                // Without telephony a request is pointless, so the caller shows the shortcut error
                // instead.
                if (!permissionManager.hasTelephony()) {
                    return false
                }
                // The request runs in a coroutine, so true means a request was started, not that
                // it was granted.
                f.launch {
                    permissionManager.requestPermission(Manifest.permission.CALL_PHONE)
                }
                return true
            }
        }
        return false
    }

    /**
     * Reloads the record by the binder id from the database each time; a missing row or any
     * exception yields null.
     */
    override fun loadIcon(): Drawable? {
        return try {
            launcher.database.shortcutDao().loadShortcut(getBinder().id)?.let {
                createDrawable(it)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getShortcutId(): String {
        return this.shortcutId
    }

    /**
     * Bit 0x40 is the same bit createDrawable checks to skip generated icons in favour of the
     * stored bitmap.
     */
    fun hasCustomIcon() : Boolean = (flags and 0x40) == 0x40

    override val isPinned: Boolean get() = (flags and 2) == 2

    fun isFolder() = itemType == 3

    /**
     * Generated icons apply only when bit 0x40 is clear; for example, type 2 with 0x40 set goes
     * straight to the stored bitmap, and any other type uses the bitmap or, failing that, the link
     * icon.
     */
    fun createDrawable(fk: ShortcutInfo3): Drawable? {
        if ((fk.flags and 0x40) != 0x40) {
            if (fk.type == 2) {
                if ((fk.flags and 0x100) == 0x100) {
                    val drawable = context.getDrawable(R.drawable.ic_search_24dp)
                    return SesameIconFactory.createTintedIcon(launcher, drawable, null)
                }
                // The "open" id takes its icon from the iconRes URI and label; other type-2 ids
                // get a built-in icon looked up by id.
                return if (fk.shortcutId == "open") {
                    val s = fk.iconRes
                    val uri = if (s != null) Uri.parse(s) else null
                    SesameIconFactory.createShortcutIcon(launcher, uri, fk.label, null)
                } else {
                    SesameIconFactory.createBuiltInIcon(launcher, fk.shortcutId, null)
                }
            } else if (fk.type == 3) {
                return TintedDrawable(context,
                        context.getDrawable(R.drawable.ic_folder_24dp),
                        ContextCompat.getColor(context, R.color.niagara_dark_blue),
                        ContextCompat.getColor(context, R.color.background_light))
            }
        }
        // A null icon or a failed decode falls through to the tinted link icon, so this method
        // returns a drawable whenever getDrawable does.
        fk.icon?.let {
            IconManager.decodeBitmap(it)?.let {
                return it
            }
        }
        val drawable = context.getDrawable(R.drawable.ic_link_24dp)
        return SesameIconFactory.createTintedIcon(launcher, drawable, null)
    }

    /**
     * Only a confirmed dialog unpins; the message text depends on whether this is a folder.
     */
    fun requestRemove(launcher: LauncherContext) {
        openRemoveConfirmationDialog(if (isFolder()) R.string.dialog_remove_folder else R.string.dialog_remove_shortcut) { _, _ ->
            launcher.shortcutManager.unpinShortcut(this@ShortcutInfo2)
        }
    }

    /** The details popup's install row is offered while the shortcut's app is missing. */
    override fun isInstalled(): Boolean = PackageUtils.isPackageInstalled(context.packageManager, getSettings().packageName)

    /** The details popup's remove row: asks to confirm, then unpins. */
    override fun delete(launcher: LauncherContext) = requestRemove(launcher)

    fun update(fk: ShortcutInfo3) {
        // The id is fixed at construction, so a record for a different shortcut is rejected
        // instead of merged.
        if (this.shortcutId != fk.shortcutId) {
            throw IllegalArgumentException("Shortcut id doesn't match")
        }
        itemType = fk.type
        flags = fk.flags
        setup(fk.id, fk.label, fk.normalizedLabel, null, 0, CharacterItem(fk.label), fk.usage, 0)
        // Bit 8 marks the shortcut disabled; onOpen then shows an error instead of launching.
        enabled = (fk.flags and 8) != 8
        // An empty intent string leaves the previously parsed intents in place.
        if (fk.launchIntents.isNotEmpty()) {
            var intentList: MutableList<Intent> = ArrayList()
            for ((i, s) in fk.launchIntents.split("\n").withIndex()) {
                var intent: Intent?
                try {
                    intent = Intent.parseUri(s, 0)
                    // the first intent starts a new task
                    if (i == 0) {
                        intent.addFlags(268435456)
                    }
                } catch (e: URISyntaxException) {
                    intent = null
                }
                intent?.let {
                    intentList.add(it)
                }
            }
            intents = intentList.toTypedArray()
        }
    }

    fun getItemType(): Int {
        return this.itemType
    }

    // Only pinned shortcuts are items of the lists that can be reordered.
    override fun isMovable() : Boolean = isPinned

    fun getFlags(): Int {
        return this.flags
    }

    override fun onOpen(launcher: LauncherContext, view: View?, source: ItemHolder?, options: Bundle?) {
        // The disabled check comes before the type switch, so no type launches while bit 8 is set.
        if (!enabled) {
            launcher.shortcutManager.showShortcutErrorMessage(this)
            return
        }
        when (itemType) {
            0 -> {
                // When USE_SHORTCUT_ACTIVITY is off, a type 0 item does nothing here; onLaunched
                // runs only when the start reports success.
                if (FeatureFlags.USE_SHORTCUT_ACTIVITY) {
                    if (launcher.shortcutManager
                            .startShortcutActivity(getSettings().packageName,
                                shortcutId,
                                view?.let { v -> IntArray(2).also { v.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } },
                                ViewAnimations.makeLaunchOptions(view),
                                getSettings().user)) {
                        onLaunched(launcher, source)
                    }
                }
            }
            1 -> {
                try {
                    // One intent uses startActivity; several start as a back stack through
                    // startActivities.
                    if (intents.size == 1) {
                        ContextCompat.startActivity(context, intents.first(), options)
                    } else {
                        ContextCompat.startActivities(context, intents, options)
                    }
                    onLaunched(launcher, source)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    ErrorHandler.showShortcutError(context)
                } catch (e: SecurityException) {
                    // Only a single refused intent can trigger the call-permission request; when a
                    // request starts, the error is not shown.
                    if (intents.size != 1 || !requestPermissionIfRequired(launcher, intents.first())) {
                        e.printStackTrace()
                        ErrorHandler.showShortcutError(context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorHandler.showShortcutError(context)
                }
            }
            2 -> {
                // An empty array means no line parsed, so there is nothing to hand over.
                if (intents.isEmpty()) {
                    ErrorHandler.showErrorAndLog(context, RuntimeException("no intent found"))
                    return
                }
                launcher.shortcutManager.onIntentReceived(intents.first())
                onLaunched(launcher, source)
            }
            3 -> {
                // The folder needs a view to open from; without one only an unknown error is
                // shown.
                if (view != null) {
                    launcher.actionsManager.openFromView(this, view)
                } else {
                    ErrorHandler.showUnknownError(context)
                }
            }
            else -> throw SwitchCaseException(itemType)
        }
    }

    override fun toString(): String {
        return "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"
    }
}
