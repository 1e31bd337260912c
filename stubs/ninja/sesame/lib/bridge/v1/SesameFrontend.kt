// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which no registry serves
// here. Sesame is a separate app: the bridge connects to it when it is installed and asks it for
// shortcuts. This stand-in answers from what a test or the user gives it: the shortcuts and recent
// apps put in [SesameFrontend.shortcuts] / [SesameFrontend.recentApps], and whether the user let
// the launcher in ([SesameFrontend.accessGranted]). It connects only when the Sesame package is
// installed on the device. Only the members the launcher calls are here.
package ninja.sesame.lib.bridge.v1

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.LayoutRes
import java.util.concurrent.CopyOnWriteArrayList

object SesameFrontend {
    const val SESAME_PACKAGE = "ninja.sesame.app.edge"

    /** The shortcuts Sesame holds (what the user made in Sesame, or what a test gives it). */
    @JvmField val shortcuts: MutableList<SesameShortcut> = CopyOnWriteArrayList()

    /** The apps Sesame saw launched last, newest first. */
    @JvmField val recentApps: MutableList<SesameShortcut> = CopyOnWriteArrayList()

    /** The answer Sesame's own permission dialog gives when the launcher asks to be let in. */
    @JvmField @Volatile var accessGranted: Boolean = false

    @Volatile private var integrationOn = false
    @Volatile private var connection: SesameInitOnComplete? = null
    private var iter = 0

    private fun isInstalled(context: Context) = try {
        context.packageManager.getPackageInfo(SESAME_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Connects to Sesame; [callback] hears onConnect once Sesame answers (not at all without it). */
    @JvmStatic
    fun init(context: Context, callback: SesameInitOnComplete) {
        connection = callback
        if (isInstalled(context)) Handler(Looper.getMainLooper()).post {
            if (connection === callback) callback.onConnect()
        }
    }

    @JvmStatic
    fun disconnect(context: Context) {
        connection?.onDisconnect()
        connection = null
    }

    @JvmStatic
    fun getIntegrationState(context: Context): Boolean = connection != null && integrationOn

    /** Sesame asks the user; the answer is [accessGranted]. */
    @JvmStatic
    fun setIntegrationState(context: Context, enable: Boolean, callback: IntegrationOnComplete) {
        val granted = isInstalled(context) && accessGranted
        if (granted) integrationOn = enable
        Handler(Looper.getMainLooper()).post { callback.onComplete(granted) }
    }

    /** Marks [intent] as sent by this launcher, so Sesame accepts it. */
    @JvmStatic
    fun addPackageAuth(context: Context, intent: Intent) {
        intent.putExtra("ninja.sesame.lib.bridge.v1.EXTRA_PACKAGE_AUTH", context.packageName)
    }

    @JvmStatic
    fun createAppConfigIntent(packageName: String): Intent =
        Intent("ninja.sesame.app.action.CONFIGURE_APP").setPackage(SESAME_PACKAGE)
            .putExtra("ninja.sesame.app.extra.PACKAGE", packageName)

    /** Sesame forgets [shortcut]: it is no longer among its shortcuts or recent apps. */
    @JvmStatic
    fun removeShortcut(context: Context, shortcut: SesameShortcut) {
        shortcuts.remove(shortcut)
        recentApps.remove(shortcut)
    }

    /** Runs the shortcut actions of the given ids; false when none is known. */
    @JvmStatic
    fun runAction(context: Context, actionIds: List<String>): Boolean {
        val actions = shortcuts.flatMap { it.actions }.filter { it.id in actionIds }
        if (actions.isEmpty()) return false
        actions.forEach { context.startActivity(Intent(it.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        return true
    }

    /** The shortcuts whose label contains [query]; [callback] later hears the same results. */
    @JvmStatic
    fun search(query: String, offset: Int, limit: Int, includeQuickSearch: Boolean,
               callback: SuggestOnComplete?, suggestionLimit: Int): SearchResults {
        val term = query.lowercase()
        val matches = shortcuts.filter { it.plainLabel.lowercase().contains(term) }
        val results = SearchResults(
            ++iter, query,
            matches.filter { it.type != "quickSearch" }.drop(offset).take(limit),
            if (includeQuickSearch) matches.filter { it.type == "quickSearch" } else emptyList(),
            matches.filter { it.type == "suggestion" }.take(suggestionLimit))
        callback?.let { Handler(Looper.getMainLooper()).post { it.onComplete(results) } }
        return results
    }

    @JvmStatic
    fun getRecentAppShortcuts(packageName: String?, includeActions: Boolean, limit: Int): List<SesameShortcut> =
        shortcuts.filter { packageName == null || it.packageName == packageName }.take(limit)

    @JvmStatic
    fun getRecentComponentShortcuts(component: ComponentName?, includeActions: Boolean, limit: Int): List<SesameShortcut> =
        shortcuts.filter { component != null && it.componentName == component.flattenToString() }.take(limit)

    @JvmStatic
    fun getRecentApps(limit: Int): List<SesameShortcut> = recentApps.take(limit)

    /** Sesame's system shortcut for [shortcut]; it holds none here. */
    @JvmStatic
    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? = null

    private var integrationDialog: Dialog? = null
    private var dialogLayout = 0
    private var dialogPositiveId = 0
    private var dialogNegativeId = 0

    /** The dialog that asks the user to turn the integration on, with its layout and its two buttons' ids. */
    @JvmStatic
    fun setIntegrationDialog(dialog: Any?, @LayoutRes layout: Int, positiveId: Int, negativeId: Int) {
        integrationDialog = dialog as? Dialog
        dialogLayout = layout
        dialogPositiveId = positiveId
        dialogNegativeId = negativeId
    }

    /** Shows the integration dialog: its positive button asks Sesame to turn the integration on, its negative one closes it. */
    @JvmStatic
    fun showIntegrationDialog(context: Context) {
        val dialog = integrationDialog ?: return
        dialog.setContentView(dialogLayout)
        dialog.findViewById<View>(dialogPositiveId).setOnClickListener {
            dialog.dismiss()
            setIntegrationState(context, true, object : IntegrationOnComplete {
                override fun onComplete(isAccessGranted: Boolean) {}
            })
        }
        dialog.findViewById<View>(dialogNegativeId).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
