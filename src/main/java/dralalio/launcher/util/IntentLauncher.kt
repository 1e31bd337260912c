/*
 * Opens a URI with ACTION_VIEW. The tapped view's screen rect goes along as source bounds, and the
 * activity scales up from that view, or fades in when there is no sized view. The string-resource
 * overload reads the link and delegates. Both overloads report success as a Boolean instead of
 * throwing.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import app.purchase.LauncherUtils

/**
 * Opens links (web pages, market: and other URIs) in the app that handles them, growing out of the
 * tapped view when there is one.
 */
object IntentLauncher {

    /** Opens [url]; returns false when no app can open it (the failure is logged). */
    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context, url: String, view: View? = null): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        LauncherUtils.setLaunchFlags(intent)
        // Null when there is no view; otherwise the view's rect in screen coordinates.
        intent.sourceBounds = view?.let { ViewUtils.getScreenRect(it) }
        // makeLaunchOptions is null for a missing or zero-sized view, so the fade is used then.
        val options = ViewAnimations.makeLaunchOptions(view) ?: ViewAnimations.makeDefaultLaunchOptions(context)
        return try {
            context.startActivity(intent, options)
            true
        } catch (e: ActivityNotFoundException) {
            LauncherUtils.logException(e, "no app opens $url")
            false
        } catch (e: SecurityException) {
            LauncherUtils.logException(e, "not allowed to open $url")
            false
        }
    }

    /** Opens the link held in the string resource [urlRes]. */
    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context, @StringRes urlRes: Int, view: View? = null): Boolean =
        openUrl(context, context.getString(urlRes), view)
}
