/*
 * Chooses and renders launcher app icons. It reads the icon pack choice and the size setting from
 * SharedPreferences. For each activity it picks an icon from an override, the active pack, the
 * manifest round icon or the system icon, then draws it into a square bitmap and badges it for
 * other profiles. The size type sets both a pixel size and the density used to request drawables.
 * The pack loads lazily once per selection, and setIconPack resets that load, drops the cached
 * entries and starts a reload.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.util.DisplayMetrics
import android.view.View
import app.purchase.IconPack as AppEntry
import app.purchase.IconReloadTask
import app.purchase.ProfileCache
import app.purchase.LauncherUtils
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.SwitchCaseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class IconManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val profileCache: ProfileCache
) {
    /**
     * Makes getIconPackLoaded load only once; setIconPack clears it so the next call reads the new
     * selection.
     */
    private val loadStarted = AtomicBoolean(false)
    private val packageManager: PackageManager = context.packageManager

    /**
     * getIdentifier returns 0 when the system has no such resource, which adaptiveShapeName checks
     * before reading it.
     */
    private val iconMaskResId = Resources.getSystem().getIdentifier("config_icon_mask", "string", "android")

    /**
     * Holds the list stored by filterEntries; cachedEntriesFor hands it out only while the asking
     * pack is still the selected one.
     */
    private var cachedEntries: List<IconCategory>? = null

    /**
     * iconSize is in pixels and density is derived from it; setIconSizeType updates both together
     * so they stay paired.
     */
    private var iconSize = dimensionForSizeType(getIconSizeType())
    private var density = densityForSize(iconSize)
    private var iconPack: IconPack? = null

    fun useRoundIcons() =
        prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)

    fun setScaledViewSize(view: View) {
        // For example, an iconSize of 96 gives (96 * 0.9167).toInt() = 88.
        setViewSize(view, (iconSize * 0.9167).toInt())
    }

    fun setIconPack(launcher: LauncherContext, pack: IconPackInfo?) {
        // Reset first so the next getIconPackLoaded reads the package saved below rather than
        // returning the old pack.
        loadStarted.set(false)

        val editor = prefs.edit()
        // A null pack stores null, so selectedIconPackPackage then yields null and loadIconPack
        // returns no pack.
        editor.putString("dralalio.launcher.key.ICON_PACK_PACKAGE", pack?.packageName)
        editor.putString("dralalio.launcher.key.ICON_PACK_LABEL", pack?.label)
        editor.apply()

        clearCachedEntries()

        IconReloadTask(launcher, IconReloadTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
    }

    fun cachedEntriesFor(pack: ResourceIconPack): List<IconCategory>? {
        // The package check keeps entries built for a previously selected pack from being
        // returned.
        return if (selectedIconPackPackage() == pack.packageName) cachedEntries else null
    }

    fun loadIconPack(packageName: String?): IconPack? {
        // "~dots~" selects the built-in DotsIconPack; any exception from IconXmlLoader is treated
        // the same as having no pack.
        return when (packageName) {
            "~dots~" -> DotsIconPack(context)
            null -> null
            else -> {
                try {
                    IconXmlLoader.load(context, packageName)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    fun selectedIconPackPackage(): String? {
        return prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)
    }

    fun defaultIconSizeType(): Int {
        return context.resources.getInteger(R.integer.default_icon_size_type)
    }

    fun loadAppIcon(
        info: LauncherActivityInfo,
        pack: AppEntry,
        iconPack: IconPack?,
        override: IconSet?,
        shape: Boolean
    ): IconData? {
        // A mapping override, or no override while the dots pack is active, first loads the plain
        // icon and stores its bytes and color on the entry. The nested call passes no pack and no
        // override, so it cannot enter this branch again.
        val isMapping = override is IconPackOverride
        val iconMapping = isMapping || (override == null && iconPack is DotsIconPack)
        if (iconMapping) {
            val packIcon = loadAppIcon(info, pack, null, null, shape)
            if (packIcon != null) {
                // Keeps the entry's existing bytes when the plain icon has none.
                pack.icon = packIcon.bytes ?: pack.icon
                pack.iconColor = packIcon.color
            }
        }

        // An IconPackOverride loads its named pack on every call; a DrawableOverride supplies its
        // drawable directly; any other override leaves icon null here.
        var icon: Drawable? = if (isMapping) {
            loadIconPack((override as IconPackOverride).packageName)?.getAppIcon(info, pack)
        } else {
            (override as? DrawableOverride)?.getDrawable()
        }

        if (icon == null) {
            var shouldModifyIcon = false
            // NoPackOverride skips the active pack. If the pack has no icon for this app,
            // shouldModifyIcon marks the fallback icon to be run through the pack's processor
            // later.
            if (iconPack != null && override !is NoPackOverride) {
                icon = iconPack.getAppIcon(info, pack)
                shouldModifyIcon = icon == null
            }

            // The manifest round icon is tried only when shape is requested.
            if (icon == null && shape) {
                icon = findRoundIconDrawable(info.componentName)
            }

            if (icon == null) {
                try {
                    // A missing resource is logged and leaves icon null, so the method returns
                    // null.
                    icon = info.getIcon(density)
                } catch (e: Resources.NotFoundException) {
                    LauncherUtils.logException(e)
                    icon = null
                }
            }

            if (shouldModifyIcon) {
                icon?.let {
                    // The composed result replaces the fallback icon.
                    icon = iconPack?.getIconProcessor(this@IconManager)?.composeIcon(context, it)
                }
            }
        }

        if (icon == null) return null

        return createIconData(icon!!, info.user)
    }

    fun filterEntries(pack: ResourceIconPack, list: List<IconCategory>) {
        if (selectedIconPackPackage() == pack.packageName)
            cachedEntries = list
    }

    fun setViewSize(view: View, size: Int = iconSize) {
        val layoutParams = view.layoutParams
        layoutParams.height = size
        layoutParams.width = size
        view.layoutParams = layoutParams
    }

    /**
     * Returns the density used for drawable requests; the pixel size comes from currentIconSizePx.
     */
    fun currentIconSize() = density

    fun setIconSizeType(type: Int) {
        iconSize = dimensionForSizeType(type)
        density = densityForSize(iconSize)
    }

    fun currentIconSizePx() = iconSize

    /**
     * Maps size types -1 through 6 to dimension resources; any other value, including a bad stored
     * preference, throws SwitchCaseException.
     */
    fun dimensionForSizeType(type: Int): Int {
        val resId = when (type) {
            -1 -> R.dimen.app_icon_size_a
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            else -> throw SwitchCaseException(type)
        }
        return context.resources.getDimensionPixelSize(resId)
    }

    /**
     * Scans the app's compiled manifest, gathering each start tag's attributes and clearing them
     * after the tag. An application tag with an icon supplies its roundIcon as a default. A
     * matching activity or activity-alias with an icon replaces that value and stops the scan.
     */
    private fun findRoundIconDrawable(name: ComponentName): Drawable? {
        val attributes = HashMap<String, String?>()
        try {
            val res = packageManager.getResourcesForApplication(name.packageName)
            val parser = res.assets.openXmlResourceParser("AndroidManifest.xml")
            var iconValue: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    val currentTagName = parser.name
                    val attributeCount = parser.attributeCount
                    for (i in 0 until attributeCount) {
                        val attribute = parser.getAttributeName(i)
                        val value = parser.getAttributeValue(i)
                        attributes[attribute] = value
                    }

                    if (attributes.containsKey("icon")) {
                        if (currentTagName == "application") {
                            iconValue = attributes["roundIcon"]
                        } else if (currentTagName == "activity" || currentTagName == "activity-alias") {
                            if (attributes.containsKey("name") && attributes["name"] == name.className) {
                                iconValue = attributes["roundIcon"]
                                break
                            }
                        }
                    }
                    attributes.clear()
                }
            }
            parser.close()
            // The stored value has its first character dropped and the rest parsed as a resource
            // id; a non-numeric or empty value throws and is caught below.
            return if (iconValue != null) res.getDrawableForDensity(iconValue.substring(1).toInt(), density, null) else null
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Resources.NotFoundException) {
        } catch (e: IOException) {
        } catch (e: XmlPullParserException) {
        } catch (e: NumberFormatException) {
        } catch (e: IndexOutOfBoundsException) {
        }
        // Every listed failure leads here, so a missing package, resource or malformed manifest
        // gives no round icon.
        return null
    }

    /**
     * Handles that profileCache reports as the current user, and null handles, give the plain
     * bitmap. Any other user gets the system badged icon converted back to a bitmap.
     */
    fun createIconData(drawable: Drawable, handle: UserHandle?, scale: Boolean = true): IconData {
        var icon = createIconBitmap(drawable, scale)

        var badgedIcon: Bitmap? = null
        var badgeHandle: UserHandle? = handle
        if (badgeHandle != null) {
            if (profileCache.isCurrentUser(badgeHandle)) {
                badgeHandle = null
            }
            if (badgeHandle != null) {
                badgedIcon = toBitmap(packageManager.getUserBadgedIcon(IconBitmap(icon), badgeHandle))
            }
        }

        // Falls back to the unbadged bitmap when toBitmap returned null.
        return IconData(badgedIcon ?: icon)
    }

    private fun createIconBitmap(drawable: Drawable, scale: Boolean): Bitmap {
        // aspectRatio is width over height, and 1 when the height is not positive.
        val aspectRatio = drawable.intrinsicHeight.toFloat().let { if (it > 0) drawable.intrinsicWidth / it else 1f }

        val bitmapSize = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        // Only the PaintDrawable branch reads these; for a ratio of 0.5 and a size of 192 they are
        // 96 and 192.
        val bitmapHeight = if (aspectRatio < 1) (bitmapSize * aspectRatio).toInt() else bitmapSize
        val bitmapWidth = if (aspectRatio > 1) (bitmapSize / aspectRatio).toInt() else bitmapSize

        if (drawable is PaintDrawable) {
            drawable.setIntrinsicWidth(bitmapHeight)
            drawable.setIntrinsicHeight(bitmapWidth)
        } else if (drawable is BitmapDrawable) {
            // Bitmaps without a density get the display's so they scale like other drawables.
            if (drawable.bitmap != null && drawable.bitmap.density == Bitmap.DENSITY_NONE) {
                drawable.setTargetDensity(context.resources.displayMetrics)
            }
        }

        // The output is always square at app_icon_size, independent of the user's chosen icon
        // size.
        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The coverage scale from IconScaler shrinks or grows the drawing around the center; with
        // scale false it draws at 1.
        val scaleFactor = if (scale) IconScaler.getInstance(bitmapSize).computeCoverageScale(drawable) else 1f
        canvas.scale(scaleFactor, scaleFactor, (bitmapSize / 2).toFloat(), (bitmapSize / 2).toFloat())

        // Non-square drawables are fitted into the square and centered. For a 200x100 drawable on
        // a 192 canvas, the ratio is 2, outSize is 96, y is 48 and the bounds are (0, 48, 192,
        // 144).
        if (aspectRatio == 1f) {
            drawable.setBounds(0, 0, canvas.width, canvas.height)
        } else if (aspectRatio > 1f) {
            val outSize = canvas.height / aspectRatio
            val y = ((canvas.height - outSize) / 2).toInt()
            drawable.setBounds(0, y, canvas.width, y + outSize.toInt())
        } else if (aspectRatio < 1f) {
            val s = canvas.width * aspectRatio
            val x = ((canvas.width - s) / 2).toInt()
            drawable.setBounds(x, 0, x + s.toInt(), canvas.height)
        }

        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Looks the resource up by its full name in the target app's resources at density i; any
     * exception, such as an unknown package or name, gives null.
     */
    fun loadShortcutIcon(info: Intent.ShortcutIconResource, i: Int) =
        try {
            packageManager.getResourcesForApplication(info.packageName).let {
                if (it != null) {
                    it.getDrawableForDensity(
                        it.getIdentifier(
                            info.resourceName,
                            null,
                            null
                        ), i, null
                    )
                } else null
            }
        } catch (e: Exception) {
            null
        }

    private fun adaptiveShapeName(context: Context): String? {
        if (iconMaskResId == 0) return null
        return context.resources.getString(iconMaskResId)
    }

    private fun clearCachedEntries() {
        cachedEntries = null
    }

    /**
     * Falls back to the resource default when no size type is stored.
     */
    fun getIconSizeType() =
        prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", defaultIconSizeType())

    /**
     * Synchronized with the flag, so the first caller after construction or setIconPack loads the
     * pack. Later calls return the stored result even when it is null.
     */
    @Synchronized
    fun getIconPackLoaded(): IconPack? {
        if (loadStarted.getAndSet(true)) return iconPack

        iconPack = loadIconPack(selectedIconPackPackage())

        return iconPack
    }

    /**
     * Compares the saved mask with the system's current one. On a change it reloads all icons in
     * the launcher's coroutine and saves the new value only after the reload returns.
     */
    fun reinitializeIconsIfAdaptiveShapeChanged(launcher: LauncherContext) {
        val oldPath = prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
        val path = adaptiveShapeName(context)

        if (oldPath == path) {
            return
        }

        val message = "adaptive icon shape changed: $oldPath -> $path"

        launcher.launch {
            IconReloadTask(
                launcher,
                IconReloadTask.ReinitType.ALL_ICONS,
                false
            ).doInBackground()

            val editor = prefs.edit()
            editor.putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", path)
            editor.apply()
        }
    }

    companion object {
        fun toPngBytes(bitmap: Bitmap): ByteArray? {
            return try {
                // The buffer starts at the raw ARGB size, for example 192x192x4 = 147456 bytes, to
                // limit regrowth.
                val stream = ByteArrayOutputStream(
                        bitmap.width * bitmap.height * 4
                )
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
                stream.toByteArray()
            } catch (e: IOException) {
                LauncherUtils.logException(e, "Could not write bitmap")
                null
            }
        }

        /**
         * Null input or bytes that BitmapFactory cannot decode give null.
         */
        fun decodeBitmap(bytes: ByteArray?): IconBitmap? {
            if (bytes == null) return null

            var bitmap: Bitmap? = null
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (e: Exception) {
            }

            return if (bitmap != null) IconBitmap(bitmap) else null
        }

        fun densityForSize(size: Int): Int {
            val densitiesForSizes = intArrayOf(
                    120, // ldpi
                    160, // mdpi
                    213, // tvdpi
                    240, // hdpi
                    320, // xhdpi
                    480, // xxhdpi
                    640 // xxxhdpi
            )

            // Each density's 48dp icon is density * 48 / 160 pixels. The loop runs from high to
            // low, so the last match is the smallest density whose icon is at least size, and 640
            // is kept when none is. For example, size 100 gives 480, since 480 gives 144 and 320
            // gives 96. Size 200 gives 640, because the largest is 192.
            var density = 640
            for (i in 6 downTo 0) {
                val dp = densitiesForSizes[i] * 48f / DisplayMetrics.DENSITY_MEDIUM
                if (dp >= size)
                    density = densitiesForSizes[i]
            }
            return density
        }

        fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null

            // Bitmap-backed drawables return their own bitmap instead of drawing a new one.
            if (drawable is IconBitmap) {
                return drawable.bitmap
            } else if (drawable is BitmapDrawable) {
                val bd = drawable
                val bitmap = bd.bitmap
                if (bitmap != null) {
                    return bitmap
                }
            }

            val bitmap: Bitmap
            // Drawables without a positive intrinsic size are drawn into a 1x1 bitmap.
            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            } else {
                bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                )
            }

            val canvas = Canvas(bitmap)
            // Setting the bounds changes the drawable passed in, not a copy.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
