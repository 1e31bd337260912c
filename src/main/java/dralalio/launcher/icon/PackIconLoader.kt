/*
 * Resolves per-app icons from an icon pack by looking up each activity's component name in a fixed
 * name map. It exposes the pack's background, mask and foreground names and its scale through the
 * interface accessors. The layer helper is created lazily and then shared.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.IconPack as AppEntry

open class PackIconLoader(
    context: Context,
    resources: Resources,
    packageName: String,
    private val iconMap: Map<String, String>,
    val emptyName: String?,
    val iconMaskResId: String?,
    val spec: String?,
    val scale: Float
) : ResourceIconPack(context, resources, packageName), IconSpec, IconPack {
    private var cachedEntries: IconLayers? = null

    open fun loadIcon(info: LauncherActivityInfo, pack: AppEntry): Drawable? {
        // The key is the component name's toString form. A component with no entry in the map
        // yields null.
        return iconMap[info.componentName.toString()]?.let { loadDrawableByName(it) }
    }

    @Synchronized
    fun layersFor(decoder: IconManager): IconLayers {
        // The layers are built on the first call and reused after that. Later calls return them
        // whatever decoder they pass, and the lock keeps two concurrent first calls from building
        // two instances.
        val cached = cachedEntries
        if (cached != null) return cached
        val newEntries = IconLayers(this, decoder)
        cachedEntries = newEntries
        return newEntries
    }

    override fun getAppIcon(info: LauncherActivityInfo, app: AppEntry): Drawable? = loadIcon(info, app)

    override fun getIconProcessor(manager: IconManager): IconLayers? = layersFor(manager)

    override fun packageName() = packageName

    override fun resources() = resources

    override fun scale() = scale

    override fun backgroundName() = emptyName

    override fun maskName() = iconMaskResId

    override fun foregroundName() = spec
}
