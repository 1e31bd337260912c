/*
 * Packs a Locale plug-in setting into an activity result.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import common.LocaleSettingIntent

/**
 * The setting that the Locale (Tasker) setting editor returns: its [bundle] and the [blurb] that
 * Locale shows for it. The home window sets it as its result, then finishes.
 */
class LaunchRequest(private val blurb: String, private val bundle: Bundle) {

    fun execute(activity: Activity) {
        // Only the result is set here; finishing the activity is left to the caller, and Locale
        // reads the bundle and the blurb from these two extras.
        activity.setResult(Activity.RESULT_OK, Intent()
            .putExtra(LocaleSettingIntent.EXTRA_BUNDLE, bundle)
            .putExtra(LocaleSettingIntent.EXTRA_STRING_BLURB, blurb))
    }
}
