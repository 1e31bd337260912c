/*
 * Builds the market row's icon once, at construction. It asks the package manager which activity
 * handles a market search URI and wraps that activity's icon, falling back to the bundled search
 * icon.
 */
package common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.net.Uri
import dralalio.launcher.R

/**
 * The icon of the app market row: the icon of the app that opens market searches, or the search
 * icon when no installed app does.
 */
class MarketIcon(context: Context) : DrawableWrapper(marketIcon(context))

private fun marketIcon(context: Context): Drawable? {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="))
    /**
     * MATCH_DEFAULT_ONLY limits the lookup to activities that accept implicit intents in the
     * default category.
     */
    val market = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return market?.loadIcon(pm) ?: context.getDrawable(R.drawable.ic_search_24dp)
}
