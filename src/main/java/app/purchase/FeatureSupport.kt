package app.purchase

import android.os.Build

/** Features that depend on what the platform offers. */
object FeatureSupport {
    /** Low-priority notifications are told apart by their channel's importance, from Android 8 on. */
    val isBatchSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /** Leisure apps are told apart by their store category (ApplicationInfo.category), from Android 8 on. */
    val isLeisureSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
