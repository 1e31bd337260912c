/*
 * Sends a plain-text store link, built from this app's package name, through a chooser titled by
 * pref_share. NEW_TASK lets a context that is not an activity start the chooser.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import dralalio.launcher.R

/** Shares the launcher's store page through the system share sheet. */
object ShareUtil {
    fun shareApp(context: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${context.packageName}")
        val chooser = Intent.createChooser(send, context.getString(R.string.pref_share))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
