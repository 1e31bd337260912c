package app.purchase

import android.content.Context
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import de.Maxr1998.modernpreferences.preferences.YhP8HsCpRWWSOKHOHgJ12vd45MdVp

object LicenseScreen {
    @JvmStatic
    fun addEntries(screen: SettingsScreen.Builder, context: Context) {
        // Title and divider are set on the builder before any entry is added.
        screen.title = R.string.pref_licenses
        screen.hasDivider = true

        // compute license text block, its first 70 characters centered
        val licenseText: Spannable = SpannableString.valueOf(
            Html.fromHtml(context.getString(R.string.license_apache_20))
        )
        // The span covers characters 0 to 70 of the parsed text, so the license string must render
        // to at least 70 characters or setSpan throws an IndexOutOfBoundsException.
        licenseText.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 70, 0)

        // Each entry is built, filled and passed to screen.pref before the variable is pointed at
        // the next one; entries appear in the order they are added.
        var entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_aosp")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_aosp)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_aosp_author)
        // The same Spannable instance is handed to every Apache-licensed entry, so a span added to
        // it later shows up in all of them.
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_androidx")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_androidx)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_androidx_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_jwt_decode")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_jwt_decode)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_jwt_decode_author)
        // This entry gets its own MIT text and skips the centered span, so nothing here depends on
        // the 70-character bound.
        entry.oHAsAqVIMhctWT(Html.fromHtml(context.getString(R.string.license_mit_auth0)))
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_kotlin")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_kotlin)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_kotlin_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_launcher_3")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_launcher_3)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_launcher_3_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_libsu")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_libsu)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_libsu_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_muzei")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_muzei)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_muzei_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_modern_android_preferences")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_modern_android_preferences)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_modern_android_preferences_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_ok_http")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_ok_http)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_ok_http_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_rounded_image_view")
        // The key says rounded image view while the strings are the plaid ones, and the next entry
        // is the reverse, so match entries by their string resources, not by key.
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_rounded_plaid)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_rounded_plaid_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_plaid")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_rounded_image_view)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_rounded_image_view_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)

        entry = YhP8HsCpRWWSOKHOHgJ12vd45MdVp("license_timber")
        entry.pi0EIxg648GvegNqoc9IF4(R.string.license_timber)
        entry.hAIcHjtDtODQRaFFBiR1QDXj0nYXE(R.string.license_timber_author)
        entry.oHAsAqVIMhctWT(licenseText)
        screen.pref(entry)
    }
}
