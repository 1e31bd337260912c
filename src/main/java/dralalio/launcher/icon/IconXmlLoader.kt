/*
 * Finds an icon pack's XML by name, first as a res/xml resource and then as an asset. It parses
 * appfilter into a PackIconLoader that holds a component-to-drawable map, the layer names and the
 * scale. loadResources only checks that the drawable list opens.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

/**
 * Reads an icon pack's XML files: `appfilter` (which drawable stands for which component, and the
 * back, mask and front layers for the others) and `drawable` (the pack's icon list), each from the
 * pack's res/xml or, failing that, its assets.
 */
object IconXmlLoader {

    /** The pack's resources when it ships an icon list to pick from, else null. */
    fun loadResources(context: Context, packageName: String): Resources? {
        val resources = try {
            context.packageManager.getResourcesForApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed gives null.
            return null
        }
        // The drawable list is opened only to show that it exists, then closed; the parser itself
        // is not returned.
        val parser = load(context, resources, packageName, "drawable") ?: return null
        (parser as? AutoCloseable)?.close()
        return resources
    }

    fun load(context: Context, resources: Resources, packageName: String, name: String): XmlPullParser? {
        // getIdentifier returns 0 when the pack has no such res/xml file, which sends the lookup
        // to the asset <name>.xml.
        val id = resources.getIdentifier(name, "xml", packageName)
        if (id != 0) {
            return resources.getXml(id)
        }
        return try {
            val stream = resources.assets.open("$name.xml")
            Xml.newPullParser().apply { setInput(stream, null) }
        } catch (e: IOException) {
            // A missing asset throws IOException, which is read here as no file.
            null
        }
    }

    /** Parses the pack's appfilter; null when the pack has none. */
    fun load(context: Context, packageName: String): IconPack? {
        val resources = context.packageManager.getResourcesForApplication(packageName)
        val parser = load(context, resources, packageName, "appfilter") ?: return null
        val iconMap = HashMap<String, String>()
        var background: String? = null
        var mask: String? = null
        var foreground: String? = null
        var scale = 1f
        // Only start tags matter here; text and end tags are passed over.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // A scale without a factor, or with one that is not a number, falls back to 1; a later
            // iconback, iconmask, iconupon or scale tag replaces an earlier one, unlike item.
            when (parser.name) {
                "item" -> {
                    val component = parser.getAttributeValue(null, "component")
                    val drawable = parser.getAttributeValue(null, "drawable")
                    // The first mapping of a component wins.
                    if (component != null && drawable != null && !iconMap.containsKey(component)) {
                        iconMap[component] = drawable
                    }
                }
                "iconback" -> background = layerName(parser)
                "iconmask" -> mask = layerName(parser)
                "iconupon" -> foreground = layerName(parser)
                "scale" -> scale = parser.getAttributeValue(null, "factor")?.toFloatOrNull() ?: 1f
            }
        }
        (parser as? AutoCloseable)?.close()
        // The loader gets the pack's resources with the map; any layer that never appeared stays
        // null.
        return PackIconLoader(context, resources, packageName, iconMap, background, mask, foreground, scale)
    }

    // Packs name a layer as img1 (several may follow: img2, ...); the first is used.
    private fun layerName(parser: XmlPullParser): String? =
        parser.getAttributeValue(null, "img1") ?: parser.getAttributeValue(null, "img")
}
