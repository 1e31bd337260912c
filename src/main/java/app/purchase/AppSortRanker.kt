/*
 * Ranks an app key for sorting. A key found in the given list outranks every other rule; next come
 * a fixed package set or either of two flag masks, then the preferred flag.
 */
package app.purchase

import dralalio.launcher.util.LauncherUtil

internal class AppSortRanker(private val items: List<ComponentUserKey>) {

  private object SpecialAppsHolder {
    /**
     * The set is wrapped in LauncherUtil.lazyOf and read through its value in getPackages.
     */
    private val specialApps = LauncherUtil.lazyOf {
      setOf(
        "com.google.android.apps.photos",
        "com.google.android.apps.maps",
        "com.google.android.gm", // Gmail
        "com.google.android.deskclock",
        "com.whatsapp",
        "com.facebook.orca",
        // YouTube
        "com.google.android.youtube",
        "com.spotify.music", "com.instagram.android", "com.snapchat.android",
        "com.viber.voip", "com.twitter.android",
        "com.google.android.music",
        "com.google.android.calendar",
        "com.netflix.mediaclient",
        "bbc.iplayer.android"
      )
    }

    fun getPackages(): Set<String> = specialApps.value
  }

  fun priorityOf(
    key: ComponentUserKey,
    flags: Long,
    preferred: Boolean
  ): Int {
    val index =
      if (items.isEmpty()) -1 else items.indexOf(key)

    return when {
      // Listed keys start at 3 so they sit above every other rank: a key at index 4 gets 7. An
      // empty list skips the search and gives -1.
      index >= 0 -> index + 3
      key.packageName in SpecialAppsHolder.getPackages() -> 2
      // Either mask counts only when all of its bits are set
      flags != 0L && (flags and 0x601f40L) == 0x601f40L -> 2
      flags != 0L && (flags and 0x70000L) == 0x70000L -> 2
      preferred -> 1
      else -> 0
    }
  }
}
