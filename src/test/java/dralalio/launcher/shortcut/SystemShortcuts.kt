/*
 * Keeps one in-memory list of ShortcutInfo that every member reads or changes. publishManifest
 * fills it, getShortcuts filters it by a query's flags, package and ids, pinShortcuts sets or
 * clears FLAG_PINNED and then notifies registered callbacks on their handlers, and startShortcut
 * starts one entry's intents. Nothing is published until a test calls publishManifest, so that
 * must happen before the launcher queries. Hidden fields and methods of ShortcutInfo and
 * ShortcutQuery are reached by reflection.
 */
package dralalio.launcher.shortcut

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.UserHandle
import android.util.Pair
import android.util.Xml
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * The system's side of app shortcuts, which Robolectric's LauncherApps lacks: it publishes an
 * app's manifest shortcuts from the app's shortcuts XML, answers shortcut queries by their match
 * flags, pins (and reports the change to the launcher's callbacks), and starts a shortcut's intent.
 */
@Implements(LauncherApps::class)
class SystemShortcuts : ShadowLauncherApps() {
    /**
     * Kept in publish order. Entries are not checked for duplicates, so the same package and id
     * published twice make startShortcut's single() throw.
     */
    private val published = mutableListOf<ShortcutInfo>()

    /** Reads [xml] as the system reads an app's android.app.shortcuts of [activity]. */
    fun publishManifest(activity: ComponentName, xml: InputStream) {
        val parser = Xml.newPullParser().apply {
            // Namespace processing must be on for getAttributeValue(ns, ...) to find android:
            // attributes by their namespace URI.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(xml, "UTF-8")
        }
        val ns = "http://schemas.android.com/apk/res/android"
        // Set at each shortcut start tag and built at its end tag. An intent tag outside a
        // shortcut throws on builder!!.
        var builder: ShortcutInfo.Builder? = null
        // Numbers shortcuts in document order: the first gets rank 0, the next 1.
        var rank = 0
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "shortcut") {
                builder = ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), parser.getAttributeValue(ns, "shortcutId"))
                    .setShortLabel(parser.getAttributeValue(ns, "shortcutShortLabel"))
                    .setLongLabel(parser.getAttributeValue(ns, "shortcutLongLabel"))
                    .setActivity(activity).setRank(rank++)
            } else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "intent") {
                // Each intent tag replaces the builder's intent, so a shortcut with several keeps
                // only its last. Action, target package and target class come from android:
                // attributes.
                builder!!.setIntent(Intent(parser.getAttributeValue(ns, "action")).setClassName(
                    parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass")))
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "shortcut") {
                val info = builder!!.build()
                // Sets the package field to the activity's package, so package filters in
                // getShortcuts, pinShortcuts and startShortcut match Notes.
                ReflectionHelpers.setField(info, "mPackageName", activity.packageName)
                // The hidden addFlags marks the shortcut as from the manifest and immutable, which
                // makes isDeclaredInManifest true for FLAG_MATCH_MANIFEST queries.
                ReflectionHelpers.callInstanceMethod<Any>(info, "addFlags", ClassParameter.from(Int::class.java, ShortcutInfo.FLAG_MANIFEST or ShortcutInfo.FLAG_IMMUTABLE))
                published += info
            }
        }
    }

    @Implementation
    override fun hasShortcutHostPermission() = true

    @Implementation
    override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> {
        // The query's settings are read from its private fields by reflection.
        val flags = ReflectionHelpers.getField<Int>(query, "mQueryFlags")
        val pkg = ReflectionHelpers.getField<String?>(query, "mPackage")
        val ids = ReflectionHelpers.getField<List<String>?>(query, "mShortcutIds")
        // A shortcut matches when any requested match flag fits its state and it passes the
        // package and id filters, where null means no filter. For example, MANIFEST|PINNED for the
        // Notes package returns every Notes manifest shortcut, pinned or not.
        return published.filter {
            (flags and LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED != 0 && it.isPinned ||
                flags and LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST != 0 && it.isDeclaredInManifest ||
                flags and LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC != 0 && it.isDynamic) &&
                (pkg == null || it.`package` == pkg) && (ids == null || it.id in ids)
        }
    }

    @Implementation
    override fun pinShortcuts(packageName: String, shortcutIds: List<String>, user: UserHandle) {
        // The given ids become the package's whole pinned set: listed ones gain FLAG_PINNED, and
        // every other shortcut of the package loses it. All of them are reported as changed.
        val changed = published.filter { it.`package` == packageName }
        changed.forEach {
            val method = if (it.id in shortcutIds) "addFlags" else "clearFlags"
            ReflectionHelpers.callInstanceMethod<Any>(it, method, ClassParameter.from(Int::class.java, ShortcutInfo.FLAG_PINNED))
        }
        // Callbacks registered through the base shadow are read from its static field. Each is
        // posted to its own handler, so the launcher hears of pins only once that looper runs.
        val callbacks = ReflectionHelpers.getStaticField<List<Pair<LauncherApps.Callback, Handler>>>(ShadowLauncherApps::class.java, "callbacks")
        callbacks.forEach { (callback, handler) -> handler.post { callback.onShortcutsChanged(packageName, changed, user) } }
    }

    @Implementation
    override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
        // single() throws when the package and id match no published shortcut, or more than one.
        val shortcut = published.single { it.`package` == packageName && it.id == shortcutId }
        // FLAG_ACTIVITY_NEW_TASK is added because the intents are started from the application
        // context, not an activity.
        RuntimeEnvironment.getApplication().startActivities(shortcut.intents.map { Intent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.toTypedArray())
    }

    @Implementation
    override fun getShortcutConfigActivityIntent(info: LauncherActivityInfo): IntentSender {
        val context: Context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.componentName)
        // The config activity is wrapped in an immutable PendingIntent with ACTION_CREATE_SHORTCUT
        // and request code 0, and its IntentSender is returned.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender
    }

    /**
     * These let the forEach above destructure android.util.Pair into callback and handler.
     */
    private operator fun <A, B> Pair<A, B>.component1(): A = first
    private operator fun <A, B> Pair<A, B>.component2(): B = second
}
