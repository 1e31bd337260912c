package dralalio.launcher.util

import android.os.Build

/**
 * Android version and feature checks.
 */
object FeatureFlags {
    /** Gesture insets exist from Android 10 on. */
    val gestureInsetsEnabled: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** From Android 10 on, insets carry gesture areas too, so the whole insets are compared. */
    val compareWholeInsets: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** View scroll-change listeners exist from Android 6 on. */
    val scrollShadowEnabled: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
