package dralalio.launcher.util

import android.os.Build

/** What the running platform supports. */
object FeatureFlags {
    /** System gesture insets exist from Android 10. */
    @JvmField
    val gestureInsetsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** From Android 10 the insets carry gesture areas too, so any change in them counts. */
    @JvmField
    val compareWholeInsets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
