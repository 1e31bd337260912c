/*
 * Opens the device assistant from the home page. onBind caches the activity that answers
 * ACTION_ASSIST and onUnbind clears it. startAssist uses the cache, resolves again when it is
 * empty, and falls back to a web search when nothing answers. Failures to start are logged, not
 * thrown.
 */
package dralalio.launcher.util

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.purchase.LauncherUtils

/**
 * The home page's assistant button: opens the device assistant (or, without one, the web search
 * app). The target is looked up while the home page shows, so a tap opens it at once.
 */
object GoogleSearchLauncher {
    /**
     * Shared by every caller, since the object is a singleton. It is null before onBind, after
     * onUnbind, or when no activity handles ACTION_ASSIST.
     */
    private var target: ComponentName? = null

    fun onBind(context: Context) {
        target = resolve(context)
    }

    fun onUnbind(context: Context) {
        target = null
    }

    fun startAssist(context: Context) {
        // An empty cache is resolved again, so a call before onBind still finds the assistant;
        // with no assistant, both are null.
        val component = target ?: resolve(context)
        // The explicit component skips the chooser; the fallback sends an empty QUERY, so the
        // search app opens blank.
        val intent = if (component != null) Intent(Intent.ACTION_ASSIST).setComponent(component)
        else Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "")
        LauncherUtils.setLaunchFlags(intent)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LauncherUtils.logException(e, "no assistant")
        }
    }

    /** The voice assistant (the assistant button's long press). */
    fun startVoiceAssist(context: Context) {
        val intent = Intent(Intent.ACTION_VOICE_COMMAND)
        LauncherUtils.setLaunchFlags(intent)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LauncherUtils.logException(e, "no voice assistant")
        }
    }

    /**
     * Asks the package manager for the default handler of ACTION_ASSIST; null when there is none.
     */
    private fun resolve(context: Context): ComponentName? =
        Intent(Intent.ACTION_ASSIST).resolveActivity(context.packageManager)
}
