package app.purchase

import android.icu.util.ULocale
import android.os.LocaleList
import java.util.Locale

val Locale.isArabic: Boolean
    get() = "Arab" == scriptOrLikely

// Uses the explicit script if set, otherwise the likely script for the locale.
private val Locale.scriptOrLikely: String
    get() = this.script.let { if (it.isNotEmpty()) it else ULocale.addLikelySubtags(ULocale.forLocale(this)).script }

val Locale.isCyrillic: Boolean
    get() = "Cyrl" == scriptOrLikely

/**
 * Copies the entries in index order.
 */
val LocaleList.list: List<Locale>
    get() = List(this.size()) { i -> this[i] }

/**
 * Matches by language code alone, unlike the script-based checks above.
 */
val Locale.isKorean: Boolean
    get() = "ko" == this.language
