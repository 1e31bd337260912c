/*
 * Reads icons from another package's resources. loadCategories() walks the pack's drawable XML and
 * builds an All category plus one category per category tag. It uses resolveString() and
 * resolveIdentifier() to turn attribute values into titles and resource ids. loadDrawable() and
 * loadDrawableByName() turn ids or names into drawables, logging failures and returning null.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

import app.purchase.LauncherUtils

import org.xmlpull.v1.XmlPullParser

open class ResourceIconPack(
    protected val context: Context,
    val resources: Resources,
    val packageName: String
) {

    // Resolves "@<id>" or "@<type>/<name>" references; other values are returned as they are
    private fun resolveString(resources: Resources, s: String): String {
        try {
            if (!s.startsWith("@")) {
                return s
            }
            val s1 = s.substring(1)
            try {
                return resources.getString(s1.toInt())
            } catch (e: NumberFormatException) {
                // A non-numeric reference such as "@string/icons_all" splits into type "string"
                // and name "icons_all", which getIdentifier looks up in this package.
                val strings =
                    s1.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Fewer than two pieces throws IllegalStateException, and the outer catch then
                // returns s unchanged; an unknown name does the same when getString fails.
                check(strings.size >= 2)
                return resources.getString(
                    resources.getIdentifier(
                        strings[1],
                        strings[0],
                        packageName
                    )
                )
            } catch (e: Resources.NotFoundException) {
                // A numeric id that is not found takes the same type/name route; "@123" splits
                // into one piece, so s comes back unchanged.
                val strings =
                    s1.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                check(strings.size >= 2)
                return resources.getString(
                    resources.getIdentifier(
                        strings[1],
                        strings[0],
                        packageName
                    )
                )
            }
        } catch (e: Exception) {
            return s
        }
    }

    // Resolves "@<id>" or "@<type>/<name>" references, otherwise treats the value as a drawable name
    private fun resolveIdentifier(
        resources: Resources,
        s: String?
    ): Int {
        var i = 0
        if (s == null) {
            // 0 stands for no resource, so the caller skips the item.
            return 0
        }
        try {
            // Values without "@" fail this check and are looked up below as drawable names; for
            // example, "ic_phone" becomes getIdentifier("ic_phone", "drawable", packageName).
            check(s.startsWith("@"))
            val s1 = s.substring(1)
            try {
                // A numeric id is used as given, without checking that it exists.
                i = s1.toInt()
            } catch (e: NumberFormatException) {
                val strings =
                    s1.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                check(strings.size >= 2)
                i = resources.getIdentifier(strings[1], strings[0], packageName)
            }
        } catch (e: IllegalStateException) {
            i = resources.getIdentifier(s, "drawable", packageName)
        }
        return i
    }

    fun loadDrawableByName(s: String): Drawable? {
        var drawable: Drawable? = null
        try {
            val identifier = resources.getIdentifier(s, "drawable", packageName)
            // getIdentifier gives 0 for an unknown name, and then null is returned without any
            // attempt to load.
            if (identifier != 0) {
                drawable = loadDrawable(identifier)
            }
        } catch (e: Exception) {
            LauncherUtils.logException(e)
        }
        return drawable
    }

    fun loadCategories(): List<IconCategory> {
        val list = ArrayList<IconCategory>()
        // All comes first in the returned list and receives every resolved item.
        val allCategory = IconCategory("All")
        list.add(allCategory)
        try {
            val parser = IconXmlLoader.load(
                context, resources, packageName, "drawable"
            ) ?: return emptyList<IconCategory>()
            var currentCategory: IconCategory? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                val name = parser.name ?: continue
                if (name == "category") {
                    val attributeValue = parser.getAttributeValue(null, "title")
                    currentCategory = IconCategory(resolveString(resources, attributeValue))
                    list.add(currentCategory)
                } else if (name == "item") {
                    val identifier = resolveIdentifier(
                        resources,
                        parser.getAttributeValue(null, "drawable")
                    )
                    // Items whose drawable cannot be resolved are left out of every category.
                    if (identifier != 0) {
                        val icon = IconResource(this, identifier)
                        allCategory.addIcon(icon)
                        // Items that appear before the first category tag go only into All.
                        currentCategory?.addIcon(icon)
                    }
                }
            }
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            // Any error discards the categories read so far and yields an empty list.
            return emptyList<IconCategory>()
        }
        return list
    }

    fun loadDrawable(i: Int): Drawable? {
        var drawable: Drawable? = null
        try {
            // Loads with no theme; failures are logged and give null.
            drawable = resources.getDrawable(i, null)
        } catch (e: Exception) {
            LauncherUtils.logException(e)
        }
        return drawable
    }
}
