package dralalio.launcher.util

import android.os.Build

/** Which platform APIs the running Android version has. */
object BuildFlags {
    /** VibrationEffect one-shots and waveforms, from Android 8. */
    val waveformSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** PendingIntent.send with activity options, from Android 6. */
    val isBuildNew: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** Predefined vibration effects such as the click, from Android 10. */
    val launcher: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The accessibility service's lock-screen action, from Android 9. */
    val LOCK_SCREEN_SUPPORT_ENABLED: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** ProgressBar.setProgress(progress, animate), from Android 7. */
    val useAnimatedProgress: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
