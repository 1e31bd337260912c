/*
 * Builds drawables for Sesame shortcuts and built-in actions. A shortcut icon is tried in order
 * from an icon URI, then a letter tile from the label, then a tinted link icon. An
 * android.resource URI is resolved from its authority to a package context, then to a resource id
 * read from one numeric path segment or from a type and name pair. Tint colours come from the
 * settings' colour overrides for the current theme. Any failure while loading a URI gives null, so
 * the next fallback is used instead.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import app.purchase.CharacterDrawable
import app.purchase.TintedDrawable

import androidx.core.graphics.drawable.DrawableCompat

import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.util.SwitchCaseException

object SesameIconFactory {
    /**
     * The URI authority is used as the package name, and a URI without one gives null. Failures in
     * the package or id lookup throw and are caught by loadUriIcon.
     */
    private fun resolveResourceDrawable(context: Context, uri: Uri): Drawable? {
        val packageName = uri.authority ?: return null
        val packageContext = resolvePackageContext(context, uri, packageName)
        val resId = getUriResourceId(packageContext, uri)
        return packageContext.getDrawable(resId)
    }

    /**
     * Returns null for schemes other than android.resource and content, for lookups that find
     * nothing, and for any exception.
     */
    private fun loadUriIcon(host: DialogHost, uri: Uri, tintColorOverride: String?): Drawable? {
        val context = host.context
        return try {
            var icon: Drawable? = null
            when (uri.scheme) {
                "android.resource" -> resolveResourceDrawable(context, uri)?.let { base ->
                    val isCommon = uri.getBooleanQueryParameter("commonIcon", false)
                    icon = if (isCommon) {
                        createTintedIcon(host, base, tintColorOverride)
                    } else {
                        // The inset is (1 − 0.9166667) / 2 ≈ 0.0417 on each side, so the image
                        // fills about 91.7% of the bounds.
                        InsetDrawable(base, (1f - 0.9166667f) / 2)
                    }
                }
                "content" -> MediaStore.Images.Media.getBitmap(context.contentResolver, uri)?.let { bitmap ->
                    icon = InsetDrawable(BitmapDrawable(context.resources, bitmap), (1f - 0.9166667f) / 2)
                }
            }
            icon
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when there is no override key, when no colour is found for the key and theme,
     * or when that colour is transparent. Callers then use the default foreground colour.
     */
    private fun resolveForegroundColor(host: DialogHost, tintColorOverride: String?): Int? {
        if (tintColorOverride == null) return null
        val theme = host.resources().themeName()
        return host.settings().colorOverrides().colorFor(tintColorOverride, theme)?.takeIf { it != Color.TRANSPARENT }
    }

    private fun lookupNamedResourceId(context: Context, uri: Uri): Int {
        val segments = uri.pathSegments
        val packageName = uri.authority
        val type = segments[0]
        val name = segments[1]
        var resId = context.resources.getIdentifier(name, type, packageName)
        if (resId == 0) resId = Resources.getSystem().getIdentifier(name, type, "android")
        if (resId == 0) throw IllegalArgumentException("Failed to find resource id for: $uri")
        return resId
    }

    /**
     * For example, a path of "/123" gives the id 123, while a segment that is not a number throws
     * IllegalArgumentException.
     */
    private fun parseNumericResourceId(uri: Uri): Int {
        val segments = uri.pathSegments
        return try {
            segments[0].toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
        }
    }

    /**
     * The number of path segments picks the format: one is a numeric id, two is a type and a name,
     * and any other count throws.
     */
    private fun getUriResourceId(context: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            1 -> parseNumericResourceId(uri)
            2 -> lookupNamedResourceId(context, uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    /**
     * The app's own package returns the given context. Other packages go through
     * createPackageContext, and if that fails, a name that starts with the app's package name
     * still falls back to the app's own context.
     */
    private fun resolvePackageContext(context: Context, uri: Uri, packageName: String): Context {
        if (packageName == context.packageName) return context
        return try {
            context.createPackageContext(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            val fromBuiltInSesameShortcut = packageName.startsWith(context.packageName)
            if (fromBuiltInSesameShortcut) {
                context
            } else {
                throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", e)
            }
        }
    }

    /**
     * The background colour is only used by the final link-icon fallback.
     */
    fun createShortcutIcon(
        host: DialogHost,
        iconUri: Uri?,
        resolvedLabel: CharSequence,
        tintColorOverride: String?
    ): Drawable {
        val context = host.context
        val backgroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)

        // A null iconUri skips loading and goes straight to the label.
        val loaded = iconUri?.let { loadUriIcon(host, it, tintColorOverride) }
        if (loaded != null) return loaded

        // A label with no characters skips the letter tile and falls through to the link icon.
        val labelChar = resolvedLabel.firstOrNull()
        if (labelChar != null) {
            val foregroundColor = resolveForegroundColor(host, tintColorOverride)
                ?: ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)
            // A luminance above 0.5 gives black text and anything else gives white, so the letter
            // contrasts with its tile colour.
            val textColor = if (ColorUtils.calculateLuminance(foregroundColor) > 0.5) Color.BLACK else Color.WHITE
            return CharacterDrawable(context, labelChar, textColor, foregroundColor)
        }

        val iconDrawable = context.getDrawable(R.drawable.ic_link_24dp)!!
        val foregroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)
        return TintedDrawable(context, iconDrawable, foregroundColor, backgroundColor)
    }

    /**
     * The drawable must not be null, because the !! throws otherwise. mutate() gives this wrapper
     * its own state, so tinting it does not change other drawables loaded from the same resource.
     */
    fun createTintedIcon(host: DialogHost, drawable: Drawable?, tintColorOverride: String?): TintedDrawable {
        val context = host.context
        val tintedDrawable = DrawableCompat.wrap(drawable!!).mutate()
        val foregroundColor = resolveForegroundColor(host, tintColorOverride)
            ?: ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)
        val backgroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)
        // This is an even blend of the foreground and background colours; for example, white and
        // black give a mid grey. The blend, not the plain foreground colour, is what reaches
        // TintedDrawable.
        val frameColor = ColorUtils.blendARGB(foregroundColor, backgroundColor, 0.5f)
        return TintedDrawable(context, tintedDrawable, frameColor, backgroundColor)
    }

    /**
     * Each of the three known categories maps to a fixed icon, and every other category throws
     * SwitchCaseException.
     */
    fun createBuiltInIcon(host: DialogHost, actionCategory: String, tintColorOverride: String?): Drawable {
        val context = host.context
        val drawableId = when (actionCategory) {
            "call" -> R.drawable.ic_phone_24dp
            "sms" -> R.drawable.ic_chat_bubble_outline_24dp
            "email" -> R.drawable.ic_mail_outline_white_24dp
            else -> throw SwitchCaseException(actionCategory)
        }
        return createTintedIcon(host, context.getDrawable(drawableId), tintColorOverride)
    }
}
