/*
 * Fills a preference screen builder with the licenses page: a title, then twelve expandable rows,
 * each with a title, an author summary and a license body. The body text is converted from HTML
 * resources; one converted string is built once and shared by eleven rows, while one row gets a
 * separate license string.
 */
package app.purchase

import android.content.Context
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.ExpandableTextPreference

/**
 * Kept as a singleton object with no state, so the only work happens inside addEntries and nothing
 * survives between calls.
 */
object LicenseScreen {
    /**
     * Lets Java callers call LicenseScreen.addEntries directly instead of going through the
     * object's INSTANCE field.
     */
    @JvmStatic
    fun addEntries(screen: PreferenceScreen.Builder, context: Context) {
        // The builder receives the string resource id, not the resolved text.
        screen.titleRes = R.string.pref_licenses
        // The library draws no dividers between rows.

        // compute license text block, its first 70 characters centered
        val licenseText: Spannable = SpannableString.valueOf(
            Html.fromHtml(context.getString(R.string.license_apache_20))
        )
        // The span covers indices 0 up to but not including 70, so the converted text must hold at
        // least 70 characters or setSpan throws IndexOutOfBoundsException; everything after index
        // 70 keeps the default alignment.
        licenseText.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 70, 0)

        // The single var is reused: each block makes a new preference, fills it and hands it to
        // the builder before the reference is replaced, so rows are added in the order of these
        // blocks.
        var entry = ExpandableTextPreference("license_aosp")
        entry.titleRes = (R.string.license_aosp)
        entry.summaryRes = (R.string.license_aosp_author)
        // The same Spannable instance, centering span included, is set on every row that uses
        // licenseText; no copy is made per row.
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_androidx")
        entry.titleRes = (R.string.license_androidx)
        entry.summaryRes = (R.string.license_androidx_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_jwt_decode")
        entry.titleRes = (R.string.license_jwt_decode)
        entry.summaryRes = (R.string.license_jwt_decode_author)
        // This row alone converts a different string resource, and since no span is added to it,
        // none of its text is centered.
        entry.text = (Html.fromHtml(context.getString(R.string.license_mit_auth0)))
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_kotlin")
        entry.titleRes = (R.string.license_kotlin)
        entry.summaryRes = (R.string.license_kotlin_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_launcher_3")
        entry.titleRes = (R.string.license_launcher_3)
        entry.summaryRes = (R.string.license_launcher_3_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_libsu")
        entry.titleRes = (R.string.license_libsu)
        entry.summaryRes = (R.string.license_libsu_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_muzei")
        entry.titleRes = (R.string.license_muzei)
        entry.summaryRes = (R.string.license_muzei_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_modern_android_preferences")
        entry.titleRes = (R.string.license_modern_android_preferences)
        entry.summaryRes = (R.string.license_modern_android_preferences_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_ok_http")
        entry.titleRes = (R.string.license_ok_http)
        entry.summaryRes = (R.string.license_ok_http_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_rounded_image_view")
        entry.titleRes = (R.string.license_rounded_plaid)
        entry.summaryRes = (R.string.license_rounded_plaid_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_plaid")
        entry.titleRes = (R.string.license_rounded_image_view)
        entry.summaryRes = (R.string.license_rounded_image_view_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)

        entry = ExpandableTextPreference("license_timber")
        entry.titleRes = (R.string.license_timber)
        entry.summaryRes = (R.string.license_timber_author)
        entry.text = (licenseText)
        screen.addPreferenceItem(entry)
    }
}
