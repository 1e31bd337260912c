/*
 * Constants for the Locale plug-in's edit-setting intent. hasBundle tells an edit of an existing
 * setting, which carries the bundle, from a new one, where the extra is absent.
 */
package common

import android.content.Intent

/**
 * The Locale (Tasker) plug-in protocol: an edit intent carries the setting being edited as a bundle under
 * this extra, and none when a new setting is being made.
 */
object LocaleSettingIntent {
    const val ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    const val EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"

    fun hasBundle(intent: Intent): Boolean = intent.getBundleExtra(EXTRA_BUNDLE) != null
}
