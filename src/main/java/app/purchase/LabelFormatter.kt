/*
 * Normalizes app labels for sorting and searching, and looks up a package's display label.
 */
package app.purchase

import dralalio.launcher.core.DialogHost
import dralalio.launcher.savesystem.SimilarLettersSetting
import java.text.Normalizer
import java.util.Locale

/**
 * Makes the label an app is sorted and searched by: lower case, and, while the "group similar
 * letters" setting is on, without accents (so "É" sorts and matches as "e").
 */
class LabelFormatter(host: DialogHost) {
    /**
     * Read once, when the formatter is built, so a changed setting affects only formatters created
     * afterwards.
     */
    private val similarLetters = SimilarLettersSetting(host.prefs).enabled
    private val packageManager = host.context.packageManager

    fun format(label: CharSequence): String {
        val lower = label.toString().trim().lowercase(Locale.getDefault())
        if (!similarLetters) return lower
        // NFD splits an accented letter into its base letter plus a combining mark, and MARKS
        // deletes the marks: " Éclair" becomes "éclair", then "eclair".
        return MARKS.replace(Normalizer.normalize(lower, Normalizer.Form.NFD), "")
    }

    /** The label of the app [packageName], in the current language; the package name if it is not installed. */
    fun buildLabel(packageName: String): String = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // hence the fallback.
        packageName
    }

    private companion object {
        val MARKS = Regex("\\p{Mn}+")
    }
}
