/*
 * Groups stateless helpers for a home-screen app: platform-version checks, tests on intents and
 * installed packages, ways to start activities, pending intents and the home screen, vibration,
 * offscreen rendering of widget previews, thread assertions and coroutine retry loops with
 * doubling delays. The object keeps no state of its own, so its helpers can be called in any
 * order. Several helpers report failure by returning false, null or 0 instead of throwing. Others
 * show an error through ErrorHandler or log the exception and go on.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.DialogHost
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity
import app.purchase.LauncherUtils
import app.purchase.ErrorHandler
import app.purchase.PackageVersion
import kotlinx.coroutines.delay
import java.util.Collections

@Suppress("PropertyName")
object LauncherUtil {
    /**
     * Builds an unsynchronized lazy value, so it suits values first read from a single thread;
     * racing first reads may run the initializer more than once.
     */
    inline fun <T> lazyOf(noinline e: () -> T) = lazy(LazyThreadSafetyMode.NONE, e)

    /**
     * Each of these getters compares SDK_INT on every read rather than caching the result.
     */
    val isAtLeastM: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    val isAtLeastO: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val isAtLeastP: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    val isAtLeastQ: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Accepts only the exact form of a launcher tap: ACTION_MAIN, an explicit component, exactly
     * one category that is CATEGORY_LAUNCHER, no data and no extras. An intent that also has
     * CATEGORY_DEFAULT, or that has even one extra, returns false.
     */
    fun isPlainLauncherIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        if (Intent.ACTION_MAIN != intent.action) return false

        if (intent.component == null) return false
        if (intent.categories == null) return false
        if (intent.categories!!.size != 1) return false
        if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return false

        if (!intent.dataString.isNullOrEmpty()) return false
        if (!intent.extras?.keySet().isNullOrEmpty()) return false

        return true
    }

    /**
     * Resolves the HOME intent and compares the winning activity's package with this app's
     * package. If nothing resolves, the safe call yields null and the result is false. The catch
     * returns true, so an exception while reading the result counts as being the default.
     */
    fun isDefaultHomeApp(context: Context): Boolean {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = pm.resolveActivity(intent, 0)
        return try {
            resolveInfo?.activityInfo?.packageName == context.packageName
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            true
        }
    }

    private fun isHuawei() =
        Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    /**
     * Non-Huawei devices are never EMUI. On Huawei, getSystemProperty returns "" when the property
     * is unset and null when the lookup itself fails. So an unset property gives false, while a
     * failed lookup or any non-empty value gives true.
     */
    fun isEmui(): Boolean {
        if (!isHuawei()) return false
        val version = getSystemProperty("ro.build.version.emui")
        return version == null || version.isNotEmpty()
    }

    /**
     * Schedules HomeActivity through AlarmManager 100 ms ahead and then ends the process, so the
     * alarm is what relaunches the app. FLAG_CANCEL_CURRENT drops any earlier pending intent with
     * the same request code before creating this one.
     */
    fun restartApp(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager == null) { ErrorHandler.showUnknownError(context); return }

        val newIntent = Intent(context, HomeActivity::class.java)
        val appRestartPendingIntent =
            PendingIntent.getActivity(context, 15476, newIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // The alarm must be set before System.exit, because nothing after the exit call runs.
        alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 100] =
                appRestartPendingIntent

        System.exit(0)
    }

    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationPanel(context: Context) {
        try {
            val statusBarService = context.getSystemService("statusbar")
            val statusBarManager = Class.forName("android.app.StatusBarManager")
            val expand = statusBarManager.getMethod("expandNotificationsPanel")
            expand.invoke(statusBarService)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /** The store page of [packageName]. */
    fun getMarketIntent(context: Context, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$packageName"))

    /**
     * Returns null when the extra is absent or holds another Parcelable type.
     */
    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? =
        intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

    /**
     * Reads the preview under the "appWidgetPreview" extras key. It returns null when there are no
     * extras or the value is not a RemoteViews.
     */
    fun getWidgetPreview(request: LauncherApps.PinItemRequest): RemoteViews? =
        request.extras?.get("appWidgetPreview") as? RemoteViews

    /**
     * setPackage limits the HOME intent to this app's own home activity. The options use no enter
     * animation and the platform fade_out as the exit animation.
     */
    inline fun startHomeWithAnimation(context: Context) {
        val bundle = ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle()
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(context.packageName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, bundle)
    }

    /**
     * Sends a 5 ms pulse. It uses a VibrationEffect when BuildFlags.waveformSupported is set and
     * the deprecated millisecond call otherwise. It does nothing when there is no vibrator service
     * or no vibrator hardware.
     */
    inline fun vibrateShortly(context: Context) {
        val vibratorService = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (vibratorService != null && vibratorService.hasVibrator()) {
            if (BuildFlags.waveformSupported) {
                vibratorService.vibrate(
                    VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                vibratorService.vibrate(5)
            }
        }
    }

    /**
     * When primary storage is removable, its own state decides the result. Otherwise the first
     * removable app-specific external directory decides, and false is returned if there is none.
     * Any exception also yields false.
     */
    inline fun isExternalStorageMounted(context: Context): Boolean {
        return try {
            if (Environment.isExternalStorageRemovable()) {
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            } else {
                val externalDirs = context.getExternalFilesDirs(null) ?: return false
                val removableStorage = externalDirs.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
                if (removableStorage != null) {
                    Environment.getExternalStorageState(removableStorage) == Environment.MEDIA_MOUNTED
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            false
        }
    }


    /**
     * Requires both this list and each probe to follow the order given by comparator, since
     * binarySearch is meaningless on unsorted data. Each element of other removes at most one
     * equal element. For example, removing [3] from [1, 3, 3] leaves [1, 3].
     */
    inline fun <T> MutableList<T>.removeAllSorted(other: List<T>, comparator: Comparator<in T>) {
        for (otherElem in other) {
            val index = Collections.binarySearch(this, otherElem, comparator)
            if (index >= 0) {
                this.removeAt(index)
            }
        }
    }

    /**
     * Returns true when the extra is missing or is an instance of expectedClass; false only when a
     * Parcelable of another type is present.
     */
    fun hasCompatibleExtra(intent: Intent, key: String, expectedClass: Class<*>): Boolean {
        (intent.getParcelableExtra<Parcelable>(key))?.let {
            if (!expectedClass.isInstance(it)) return false
        }
        return true
    }

    /** Starts [intent] as it is given. */
    fun startIntent(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    /**
     * Launches through the chooser path, with launch options built from the view.
     */
    fun startActivityFromView(context: Context, intent: Intent, view: View) {
        startChooserActivity(context, intent, ViewAnimations.makeLaunchOptions(view))
    }

    /**
     * Inspects only the direct cause, so an exception that is itself a
     * TransactionTooLargeException or DeadObjectException returns false.
     */
    fun isBinderFailure(e: Exception): Boolean {
        return e.cause is TransactionTooLargeException || e.cause is DeadObjectException
    }

    /**
     * Treats -1 as the invalid marker and throws EntityException for it; every other value,
     * including other negatives, is returned unchanged.
     */
    fun checkSerialNumber(serialNumber: Long): Long {
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }

    /**
     * Only on EMUI does it first try the system home settings screen, falling back to
     * launchHomeViaFakeActivity if that start fails. All other devices go straight to the
     * fallback.
     */
    fun openHomeSettings(context: LauncherContext) {
        val ctx = context.context

        if (isEmui()) {
            try {
                ctx.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                ErrorHandler.logError(e)
                launchHomeViaFakeActivity(ctx)
            }
        } else {
            launchHomeViaFakeActivity(ctx)
        }
    }

    /**
     * The order matters here. FakeActivity is enabled first so that it exists as a component when
     * the HOME intent is fired, and it is then returned to its manifest default state. The reset
     * runs only if startActivity returned without throwing.
     */
    private fun launchHomeViaFakeActivity(context: Context) {
        try {
            val pm = context.packageManager
            val cn = ComponentName(context, FakeActivity::class.java)

            // ENABLE FAKE
            pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            // FIRE HOME
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )

            // RESET TO DEFAULT
            pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
        } catch (e: ActivityNotFoundException) {
            ErrorHandler.showUnknownError(context)
        } catch (e: Exception) {
            ErrorHandler.showUnknownError(context)
            ErrorHandler.logError(e)
        }
    }

    /**
     * Returns 0 for a package that is not installed, so a caller cannot tell that case apart from
     * a real version code of 0.
     */
    inline fun getPackageVersionCode(manager: PackageManager, packageName: String): Long {
        return try {
            PackageVersion.longVersionCode(manager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    /**
     * The default bundle is built on each call from the given context. The intent is always
     * wrapped in a chooser with no title, and only ActivityNotFoundException is caught; other
     * exceptions reach the caller.
     */
    fun startChooserActivity(
        context: Context,
        intent: Intent,
        bundle: Bundle? = ViewAnimations.makeDefaultLaunchOptions(context),
        allflags: Boolean = true
    ) {
        try {
            val chooser = Intent.createChooser(intent, null)
            LauncherUtils.setLaunchFlags(chooser, allflags)
            context.startActivity(chooser, bundle)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler.showUnknownError(context)
        }
    }

    /**
     * Returns false for a null or cancelled pending intent. The fill-in intent and the view-based
     * launch options are used only when BuildFlags.isBuildNew is set; otherwise a plain send()
     * ignores them.
     */
    fun sendPendingIntent(context: Context, view: View, pendingIntent: PendingIntent?, intent: Intent? = null): Boolean {
        if (pendingIntent == null) return false
        return try {
            if (BuildFlags.isBuildNew) {
                pendingIntent.send(context, 0, intent, null, null, null, ViewAnimations.makeLaunchOptions(view))
            } else {
                pendingIntent.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    /**
     * Behaves the same as sendPendingIntent, with the parameters in a different order and intent
     * required as an argument.
     */
    fun trySendPendingIntent(context: Context, pendingIntent: PendingIntent?, intent: Intent?, view: View): Boolean {
        if (pendingIntent == null) return false
        try {
            if (BuildFlags.isBuildNew) {
                pendingIntent.send(context, 0, intent, null, null, null, ViewAnimations.makeLaunchOptions(view))
            } else {
                pendingIntent.send()
            }
        } catch (e: PendingIntent.CanceledException) {
            return false
        }

        return true
    }

    fun getApplicationInfoOrNull(manager: PackageManager, packageName: String): ApplicationInfo? {
        return try {
            manager.getPackageInfo(packageName, 0).applicationInfo
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Performs a substring test of the secure setting against both the full and short flattened
     * names of cls. A missing setting gives false.
     */
    fun isComponentEnabledInSettings(context: Context, cls: Class<*>, secureSettingsKey: String): Boolean {
        val setting = Settings.Secure.getString(context.contentResolver, secureSettingsKey)

        if (setting != null) {
            val cn = ComponentName(context, cls)

            if (setting.contains(cn.flattenToString()) || setting.contains(cn.flattenToShortString())) {
                return true
            }
        }

        return false
    }

    /**
     * Picks a predefined click effect when BuildFlags.launcher is set. Otherwise it uses a
     * waveform when supported, or a 30 ms pulse. The pattern is [0, 10, 20, 30], read as
     * alternating off/on timings: off 0, on 10, off 20, on 30 ms. Repeat index -1 plays it once.
     */
    fun vibrateFeedback(context: Context) {
        val vibrationManager = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrationManager.hasVibrator()) return

        if (BuildFlags.launcher) {
            @Suppress("DEPRECATION")
            vibrationManager.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else if (BuildFlags.waveformSupported) {
            val pattern = LongArray(4) { (it * 10).toLong() }
            vibrationManager.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrationManager.vibrate(30L)
        }
    }

    @Suppress("ComplexMethod", "LongMethod")
    fun renderWidgetPreview(
        container: DialogHost,
        activity: Activity,
        view: RemoteViews,
        info: AppWidgetProviderInfo,
        bitmapWidth: Int
    ): Bitmap? {
        // The minimum widget size, taken from the dialog host's item listener, is the exact size
        // the preview is measured at.
        val size = container.itemListener.getWidgetMinSize(info)
        val viewWidth = size.x
        val viewHeight = size.y

        val preview: View
        val previewWidth: Int
        val previewHeight: Int

        // Inflation, measuring and layout run inside try, so a preview that fails to inflate or
        // lay out yields null instead of throwing.
        try {
            preview = view.apply(activity, FrameLayout(activity))
            preview.measure(
                View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY)
            )
            previewWidth = preview.measuredWidth
            previewHeight = preview.measuredHeight
            preview.layout(0, 0, previewWidth, previewHeight)
        } catch (e: Exception) {
            return null
        }

        var desiredWidth = bitmapWidth
        val scale: Float

        // Out-of-range widths render the preview at its measured size
        if (desiredWidth < 1 || previewWidth - 1 < desiredWidth) {
            desiredWidth = previewWidth
            scale = 1f
        } else {
            scale = desiredWidth.toFloat() / previewWidth
        }

        val desiredHeight = (previewHeight * scale).toInt()

        val bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        preview.draw(canvas)
        // Detaches the bitmap from the canvas once drawing is done; the bitmap itself is returned.
        canvas.setBitmap(null)

        return bitmap
    }

    /**
     * Before LauncherApplication is initialized both assertions pass on any thread. After that,
     * check throws IllegalStateException on the wrong thread.
     */
    fun assertNotOnMainThread() {
        val main = LauncherApplication.isInitialized && isOnLooper(Looper.getMainLooper())
        check(!main)
    }

    fun assertOnMainThread() {
        check(!(LauncherApplication.isInitialized && !isOnLooper(Looper.getMainLooper())))
    }

    // A binary search's result as a list position: a miss (-(insertion point) - 1) maps to its
    // insertion point; a found index is returned unchanged
    inline fun insertionPoint(x: Int) = if (x >= 0) x else -x- 1

    /**
     * Makes maxRetries attempts in all, passing the zero-based attempt index to block. It waits
     * initialDelay after the first failure and doubles the wait each time up to maxDelay; for
     * example 500 ms, 1000 ms, 2000 ms. It returns null on the first exception that shouldRetry
     * rejects, or when the last attempt fails. With maxRetries of 1 or less the loop is skipped
     * and only the final call runs.
     */
    suspend fun <T> retryExponentialBackoff(
        maxRetries: Int,
        initialDelay: Long,
        maxDelay: Long,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (Int) -> T
    ): T? {
        var delay = initialDelay
        repeat(maxRetries - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) return null
                delay(delay)
                delay = (delay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }
        return try {
            block(maxRetries - 1)
        } catch (e: Exception) {
            shouldRetry(e)
            null
        }
    }

    /**
     * Only BRException triggers a retry; any other exception propagates at once. The block's value
     * is discarded. With the default limit the loop in practice keeps retrying until block
     * succeeds, with waits capped at 64 s.
     */
    suspend fun <T> retryBillingOperation(
        maxRetries: Int = Int.MAX_VALUE,
        initialDelay: Long = 500L,
        maxDelay: Long = 64000L,
        block: suspend (Int) -> T
    ) {
        var delay = initialDelay
        repeat(maxRetries - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
                delay(delay)
                delay = (delay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }
        // The final attempt swallows a BRException, so the function returns normally even when
        // every attempt has failed.
        try {
            block(maxRetries - 1)
        } catch (e: BRException) {
            // ignore
        }
    }

    /**
     * Uses the text as both the clip label and its content, then confirms with a short toast.
     */
    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(
            context, R.string.dialog_debug_copied_text_confirmation, Toast.LENGTH_SHORT
        ).show()
    }

    private fun isOnLooper(l: Looper) =
        Looper.myLooper() == l

    // Reads a system property through the hidden SystemProperties API; null if the lookup fails
    private fun getSystemProperty(s: String): String? {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getDeclaredMethod(
                "get",
                String::class.java
            )
            // A null property value becomes "", so null from this function means only that the
            // reflective lookup failed.
            m.invoke(null, s) as String? ?: ""
        } catch (e: Exception) {
            ErrorHandler.logError(e)
            null
        }
    }
}
