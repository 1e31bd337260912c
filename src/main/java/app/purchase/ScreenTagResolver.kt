/*
 * Turns the screen manager's current mode into a short tag string, and on the home screen also
 * uses the kind of launch target. LaunchLocations is another name for the same object.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

/** The tags of the places a launch starts from, as the event logger names them. */
typealias LaunchLocations = ScreenTagResolver

object ScreenTagResolver {

  fun get(
    context: LauncherContext,
    target: LaunchTarget
  ): String {
    return when (context.screenManager.mode()) {
      HsiMode.ALL -> "all"
      HsiMode.SEARCH -> "search"
      HsiMode.BLACKLIST -> "blacklist"
      HsiMode.HOME -> {
        // On home, a Fingerprint target gives the tutorial tag and a HomeHsi target is tagged by
        // its type. Any other target falls to home_misc.
        when {
          target is Fingerprint -> "home_tutorial"
          target is HomeHsi -> {
            when (target.getType()) {
              HsiType.PINNED -> "home_favorite"
              HsiType.MOST_USED -> "home_prediction"
              HsiType.MUSIC_PLAYER, HsiType.MUSIC -> "home_media"
              HsiType.CLOCK -> "home_clock"
              HsiType.MOST_USED_INFO,
              HsiType.INFO -> "home_warning"
              else -> "home_misc"
            }
          }

          else -> "home_misc"
        }
      }
      else -> "unknown"
    }
  }
}
