/*
 * Caches the device's user profiles and their serial numbers from UserManager, mapping both ways
 * between UserHandle and serial under a lock on the instance. loadUsers rebuilds both maps, runs
 * once at construction and may be called again to refresh them. The current user is answered from
 * fields set at construction, without locking. create picks a subclass from feature flags:
 * subclasses from QuietAwareCache down ask UserManager for quiet mode, while the base reports
 * none.
 */
package app.purchase

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.util.ArrayMap
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LauncherUtil

open class ProfileCache private constructor(context: Context) {

    protected val userManager: UserManager =
        context.getSystemService(Context.USER_SERVICE) as UserManager

    private val packageManager: PackageManager = context.packageManager

    private lateinit var serialIndex: SerialIndex<UserHandle>

    private lateinit var serialByUser: ArrayMap<UserHandle, Long>

    val myUser: UserHandle = Process.myUserHandle()

    val mySerial: Long = userManager.getSerialNumberForUser(myUser)

    init {
        loadUsers()
    }

    /**
     * The current user is checked first, so it resolves even if absent from the map. A null or
     * unknown user gives -1.
     */
    fun getSerialNumber(user: UserHandle?): Long {
        if (isCurrentUser(user)) {
            return mySerial
        }

        if (user == null) {
            return -1L
        }

        synchronized(this) {
            return serialByUser[user] ?: -1L
        }
    }

    /**
     * Does the same lookup, then passes the serial to LauncherUtil.checkSerialNumber before
     * returning it.
     */
    fun getSerialNumberLogged(user: UserHandle): Long {
        val serialNumber = this.getSerialNumber(user)
        LauncherUtil.checkSerialNumber(serialNumber)

        return serialNumber
    }

    val users: List<UserHandle>
        get() =
            synchronized(this) {
                // A copy is returned so callers can iterate without holding the lock.
                ArrayList<UserHandle>(serialByUser.keys)
            }

    protected open fun isQuietModeEnabled2(user: UserHandle): Boolean {
        return false
    }

    fun loadUsers() {
        synchronized(this) {
            // New maps replace the old ones, so removed profiles drop out, and a null profile list
            // leaves both maps empty.
            serialIndex = SerialIndex()
            serialByUser = ArrayMap()

            userManager.userProfiles?.forEach { user ->
                val serialNumber = userManager.getSerialNumberForUser(user)

                serialIndex.put(serialNumber, user)
                serialByUser[user] = serialNumber
            }
        }
    }

    fun getBadgedLabel(label: String?, user: UserHandle?): String {
        // A null label gives an empty string and a null user gives the plain label; otherwise the
        // package manager adds the profile badge.
        var labelNotNull = if (label == null) {
            ""
        } else if (user != null) {
            packageManager.getUserBadgedLabel(label, user).toString()
        } else {
            label
        }

        return labelNotNull
    }

    fun isCurrentUser(user: UserHandle?): Boolean {
        return user == myUser
    }

    fun createQuietStates(): QuietStates {
        return synchronized(this) {
            QuietStates()
        }
    }

    fun getUserForSerial(serialNumber: Long): UserHandle? {
        if (serialNumber == mySerial) {
            return myUser
        }

        synchronized(this) {
            return serialIndex[serialNumber]
        }
    }

    @TargetApi(25)
    private open class Api25Cache(context: Context)
        : ProfileCache.QuietAwareCache(context)

    @TargetApi(24)
    private open class QuietAwareCache(context: Context)
        : ProfileCache(context) {

        override fun isQuietModeEnabled2(user: UserHandle): Boolean {
            return this.userManager.isQuietModeEnabled(user)
        }

    }

    @TargetApi(28)
    private class Api28Cache(context: Context)
        : ProfileCache.Api25Cache(context)

    inner class QuietStates {
        /**
         * Quiet states are captured once, when this object is built. With a single profile the map
         * stays empty, so isQuiet returns false for every user.
         */
        private val states = users
            .takeIf {
                it.size > 1
            }?.associateWith {
                isQuietModeEnabled2(it)
            }.orEmpty()

        fun isQuiet(user: UserHandle): Boolean {
            return states[user] ?: false
        }

    }

    companion object {
        fun create(context: Context): ProfileCache {
            // Flags are checked in order and the first true one wins; with none set, the base
            // class reports no quiet mode.
            return if (FeatureFlags.iconMaskResId) {
                Api28Cache(context)
            } else if (FeatureFlags.cachedEntries) {
                Api25Cache(context)
            } else if (FeatureFlags.loadStarted) {
                QuietAwareCache(context)
            } else {
                ProfileCache(context)
            }
        }

    }

}
