/*
 * Sets up the process when it starts and builds the app's LauncherContext only once, on first
 * request. onCreate records whether the build is debuggable, turns on Timber logging and
 * StrictMode in that case, and then stores a one-time DialogHandle initializer. obtainAppComponent
 * builds the component from that initializer under a lock, keeps it and drops the initializer.
 * onTerminate releases the component and resets the state, so a later init starts over.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import app.purchase.LauncherUtils
import timber.log.Timber

class LauncherApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initDebugMode()
        Companion.init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        appComponent?.release()
        appComponent = null
        // A later application instance in the same process (tests) starts over.
        initializer = null
        isInitialized = false
    }

    private fun initDebugMode() {
        // `and` binds tighter than `!=`, so this tests (flags and FLAG_DEBUGGABLE) != 0.
        isDebuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!isDebuggable) {
            return
        }

        Timber.plant(Timber.DebugTree())
        configureStrictMode()
    }

    private fun configureStrictMode() {
        // The thread policy flags every detectable violation except disk reads and writes, and
        // reports each one in the log and as a dialog.
        val threadPolicy = StrictMode.ThreadPolicy
            .Builder()
            .detectAll()
            .permitDiskReads()
            .permitDiskWrites()
            .penaltyLog()
            .penaltyDialog()
            .build()
        StrictMode.setThreadPolicy(threadPolicy)

        StrictMode.setVmPolicy(
            StrictMode.VmPolicy
                .Builder().apply {
                    // The VM policy's detections come from the shared helper, and only a log
                    // penalty is added here.
                    LauncherUtils.applyStrictPolicy(this)
                }
                .penaltyLog()
                .build()
        )
    }

    companion object {
        var isDebuggable: Boolean = false
            private set

        @Volatile
        private var appComponent: LauncherContext? = null
        var isInitialized = false
            private set
        private var initializer: DialogHandle? = null

        @Synchronized
        fun init(context: Context) {
            // Repeat calls do nothing, so both onCreate and obtainAppComponent can call this.
            if (isInitialized) return
            require(initializer == null)
            initializer = DialogHandle(context)
            isInitialized = true
        }

        /**
         * The volatile field gives a fast path with no lock once the component exists, and the
         * check is repeated under the lock so only one thread builds it.
         */
        fun obtainAppComponent(context: Context): LauncherContext {
            return appComponent ?: synchronized(this) {
                appComponent ?: run {
                    init(context)
                    // init runs on the same companion monitor and has just set the initializer,
                    // which is then cleared because it is needed only once.
                    initializer!!.createComponent().also {
                        appComponent = it
                        initializer = null
                    }
                }
            }
        }
    }
}
