/*
 * Gathers the API-level and device checks the launcher branches on. Most flags are getters that
 * compare SDK_INT with a version code, so they are worked out on every read. The two @JvmField
 * flags are computed once, when the object is first used. The const flags are fixed values that do
 * not depend on the device. Several flags share one threshold under different names, so each name
 * has to be changed on its own. The device flags at the end read the system configuration on each
 * access, so they follow rotation and mode changes.
 */
package dralalio.launcher.util

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

/**
 * The platform checks the launcher branches on: each flag tells whether the running Android version
 * has the API the flagged code calls (or, for the device flags, what kind of screen it runs on).
 */
object FeatureFlags {
    /**
     * Read on every access. SDK_INT does not change while the process runs, so a getter and a
     * stored value give the same answer.
     */
    private val sdk: Int get() = Build.VERSION.SDK_INT

    // Android 6 (23)
    /** View.setOnScrollChangeListener, used for the sheet header shadow. */
    val scrollShadowEnabled: Boolean get() = sdk >= Build.VERSION_CODES.M
    /** Runtime permissions: a denial can come with a rationale. */
    val rationaleEnabled: Boolean get() = sdk >= Build.VERSION_CODES.M
    /** AudioManager.getDevices, to see whether a headset is connected. */
    val audioEnabled: Boolean get() = sdk >= Build.VERSION_CODES.M
    /** CALL_PHONE is a runtime permission that can be asked for. */
    @JvmField val CALL_PERMISSION_ENABLED: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /** Before runtime permissions a refused call cannot be fixed by asking. */
    val callsDisabled: Boolean get() = sdk < Build.VERSION_CODES.M
    /** Call actions need CALL_PHONE granted at run time (and so a device with telephony). */
    val telephonyRequired: Boolean get() = sdk >= Build.VERSION_CODES.M

    // Android 7 (24)
    /** Configuration.getLocales. */
    val hasLocaleList: Boolean get() = sdk >= Build.VERSION_CODES.N
    /** Notification.EXTRA_MESSAGES of MessagingStyle notifications. */
    val messagingStyleEnabled: Boolean get() = sdk >= Build.VERSION_CODES.N
    /** Notification listener callbacks already arrive on the main thread, so they need no post. */
    val directDispatch: Boolean get() = sdk >= Build.VERSION_CODES.N
    /** WallpaperManager.getWallpaperId and UserManager.isQuietModeEnabled. */
    val loadStarted: Boolean get() = sdk >= Build.VERSION_CODES.N
    /** WallpaperManager.isSetWallpaperAllowed (a device admin may forbid it). */
    val isAdminRestricted: Boolean get() = sdk >= Build.VERSION_CODES.N

    // Android 7.1 (25): app shortcuts through LauncherApps
    /** LauncherApps shortcut queries and pinning, per user profile. */
    val useNewPinApi: Boolean get() = sdk >= Build.VERSION_CODES.N_MR1
    /** LauncherApps.Callback.onShortcutsChanged and hasShortcutHostPermission. */
    val shortcutHostEnabled: Boolean get() = sdk >= Build.VERSION_CODES.N_MR1
    /** Shortcut infos can be read, so a map of them can be built. */
    val useMapBuilder: Boolean get() = sdk >= Build.VERSION_CODES.N_MR1
    /** Launcher shortcuts exist on this version. */
    val shortcutsSupported: Boolean get() = sdk >= Build.VERSION_CODES.N_MR1
    /** LauncherApps.startShortcut starts deep shortcuts. */
    @JvmField val USE_SHORTCUT_ACTIVITY: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    /** Profile cache that keeps its entries (shortcut-era profile API). */
    val cachedEntries: Boolean get() = sdk >= Build.VERSION_CODES.N_MR1

    // Android 8 (26)
    /** Notification channels in Ranking (getChannel, canShowBadge, getImportance). */
    val channelsApi: Boolean get() = sdk >= Build.VERSION_CODES.O
    /** onNotificationRemoved with a reason. */
    val removalReasonSupported: Boolean get() = sdk >= Build.VERSION_CODES.O
    /** LauncherApps.PinItemRequest. */
    val supportsPinRequests: Boolean get() = sdk >= Build.VERSION_CODES.O
    /** LauncherApps.getShortcutConfigActivityList. */
    val useLauncherApps: Boolean get() = sdk >= Build.VERSION_CODES.O
    /** SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR. */
    val immersiveLayout: Boolean get() = sdk >= Build.VERSION_CODES.O
    /** The notification menu offers channel settings and snoozing. */
    val notificationMenuEnabled: Boolean get() = sdk >= Build.VERSION_CODES.O

    // Android 9 (28)
    /** Ranking.isSuspended, getUserSentiment and Person senders in messages. */
    val newRankingApi: Boolean get() = sdk >= Build.VERSION_CODES.P
    /** Adaptive icon mask from the system (config_icon_mask). */
    val iconMaskResId: Boolean get() = sdk >= Build.VERSION_CODES.P

    // Android 10 (29)
    /** Ranking smart replies / smart actions and NotificationChannel.hasUserSetImportance. */
    val smartRankingApi: Boolean get() = sdk >= Build.VERSION_CODES.Q
    /** WindowInsets.getSystemGestureInsets. */
    val gestureInsetsEnabled: Boolean get() = sdk >= Build.VERSION_CODES.Q
    /** With gesture insets, the whole insets are compared, not only top and bottom. */
    val compareWholeInsets: Boolean get() = sdk >= Build.VERSION_CODES.Q
    /** The system has gesture navigation. */
    val gestureNavigationEnabled: Boolean get() = sdk >= Build.VERSION_CODES.Q
    /** The system has a dark theme setting (MODE_NIGHT_FOLLOW_SYSTEM). */
    val isDarkSystem: Boolean get() = sdk >= Build.VERSION_CODES.Q
    /** android.icu Transliterator and notification snoozing are both present. */
    val enabled: Boolean get() = sdk >= Build.VERSION_CODES.Q

    // Android 11 (30)
    /** NotificationChannel.getParentChannelId (conversations). */
    val parentChannelApi: Boolean get() = sdk >= Build.VERSION_CODES.R

    // Android 12 (31)
    /** Wallpaper colours drive the system palette. */
    val monet: Boolean get() = sdk >= Build.VERSION_CODES.S
    /** The system theme follows light and dark itself, so "automatic" means the system setting. */
    val isLightSystem: Boolean get() = sdk >= Build.VERSION_CODES.S
    /** The Android 12 theme. */
    val isNewTheme: Boolean get() = sdk >= Build.VERSION_CODES.S

    // App features that do not depend on the version
    /** Icons are kept in the icon cache. */
    const val iconCacheEnabled: Boolean = true
    /** Fonts apply by recreating the home screen; no process restart is needed. */
    const val requiresRestart: Boolean = false
    /**
     * A constant, not a version check: it is true on every device and Android version.
     */
    const val supportsRecreate: Boolean = true
    /** A purchase error without network offers a retry button. */
    const val showRetryButton: Boolean = true

    // The device, read from the system configuration
    private val config: Configuration get() = Resources.getSystem().configuration
    /**
     * uiMode packs the night-mode bits together with the device type. The mask keeps only the
     * type, so a TV in dark mode still reads as a television.
     */
    private val uiModeType: Int get() = config.uiMode and Configuration.UI_MODE_TYPE_MASK
    /**
     * screenLayout also holds the long-screen and layout-direction bits. Masking leaves just the
     * size class, one of small, normal, large, xlarge or undefined.
     */
    private val screenSize: Int get() = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    /**
     * The type is a single value, so isWatch and isTv are never both true.
     */
    val isWatch: Boolean get() = uiModeType == Configuration.UI_MODE_TYPE_WATCH
    val isTv: Boolean get() = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * Only the small class counts; a normal screen is neither small nor large.
     */
    val isSmallScreen: Boolean get() = screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
    /**
     * Both LARGE and XLARGE count as large. Since the size is a single class, isSmallScreen and
     * isLargeScreen are never both true, and a NORMAL or UNDEFINED size makes both false.
     */
    val isLargeScreen: Boolean
        get() = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    /**
     * With an undefined (or square) orientation, isLandscape and isPortrait are both false.
     */
    val isLandscape: Boolean get() = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isPortrait: Boolean get() = config.orientation == Configuration.ORIENTATION_PORTRAIT
    /**
     * Reads the round-screen bits of the same system configuration.
     */
    val isRound: Boolean get() = config.isScreenRound
}
