package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.IconPack

open class PackIconLoader(
    context: Context,
    resources: Resources,
    packageName: String,
    private val iconMap: Map<String, String>,
    val emptyName: String,
    val iconMaskResId: String,
    val spec: String,
    val scale: Float
) : IconLoader(context, resources, packageName) {
    private var cachedEntries: IconLayers? = null

    open fun loadIcon(info: LauncherActivityInfo, pack: IconPack): Drawable? {
        // Looks up the drawable name by the component name's string form; an unmapped component
        // yields null.
        return iconMap[info.componentName.toString()]?.let { loadDrawableByName(it) }
    }

    /**
     * Synchronized so concurrent callers share one instance; the first decoder passed is kept and
     * later decoders are ignored.
     */
    @Synchronized
    fun layersFor(decoder: IconDecoder): IconLayers {
        val cached = cachedEntries
        if (cached != null) return cached
        val newEntries = IconLayers(this, decoder)
        cachedEntries = newEntries
        return newEntries
    }
}
