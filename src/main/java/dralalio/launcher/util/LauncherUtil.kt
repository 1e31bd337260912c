package dralalio.launcher.util

import android.content.ComponentName
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import app.purchase.LauncherUtils
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.delay

// The members the app list uses (issue 7); the rest of this object waits in pending/java.
@Suppress("PropertyName")
object LauncherUtil {
    /**
     * No synchronisation is used, so values from this must be read from a single thread.
     */
    inline fun <T> lazyOf(noinline e: () -> T) = lazy(LazyThreadSafetyMode.NONE, e)

    val isAtLeastM: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    val isAtLeastO: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val isAtLeastP: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    val isAtLeastQ: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isDefaultHomeApp(context: Context): Boolean {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = pm.resolveActivity(intent, 0)
        return try {
            // The home activity is resolved outside the try, so only the comparison is guarded,
            // and a failure there counts as being the default.
            resolveInfo?.activityInfo?.packageName == context.packageName
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            true
        }
    }

    inline fun isExternalStorageMounted(context: Context): Boolean {
        return try {
            if (Environment.isExternalStorageRemovable()) {
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            } else {
                val externalDirs = context.getExternalFilesDirs(null) ?: return false
                // Only the first removable directory found is checked; a null entry, meaning an
                // unavailable volume, is skipped.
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

    fun checkSerialNumber(serialNumber: Long): Long {
        // -1 is the only rejected value; every other serial number, negative ones included, passes
        // through.
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }

    inline fun getPackageVersionCode(manager: PackageManager, packageName: String): Long {
        return try {
            PackageInfoCompat.getLongVersionCode(manager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed reports version 0.
            0L
        }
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

    fun assertOnMainThread() {
        check(!(LauncherApplication.isInitialized && !isOnLooper(Looper.getMainLooper())))
    }

    suspend fun <T> retryBillingOperation(
        maxRetries: Int = Int.MAX_VALUE,
        initialDelay: Long = 500L,
        maxDelay: Long = 64000L,
        block: suspend (Int) -> T
    ) {
        var delay = initialDelay
        // With the default Int.MAX_VALUE, this keeps retrying while block throws BRException; any
        // other exception propagates to the caller. Defaults give waits of 500, 1000, 2000 up to
        // 64000 ms.
        repeat(maxRetries - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
                delay(delay)
                delay = (delay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }
        try {
            block(maxRetries - 1)
        } catch (e: BRException) {
            // ignore
        }
    }

    fun isComponentEnabledInSettings(context: Context, cls: Class<*>, secureSettingsKey: String): Boolean {
        val setting = Settings.Secure.getString(context.contentResolver, secureSettingsKey)

        if (setting != null) {
            val cn = ComponentName(context, cls)

            // This is a substring test against the whole setting, so both the full and short
            // flattened names are accepted.
            if (setting.contains(cn.flattenToString()) || setting.contains(cn.flattenToShortString())) {
                return true
            }
        }

        return false
    }

    private fun isOnLooper(l: Looper) =
        Looper.myLooper() == l
}
