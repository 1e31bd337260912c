/*
 * Identifies a package together with the user profile it belongs to, for use as a map key. equals
 * and hashCode use both parts, and getEntry lets one mutable instance be refilled from a
 * notification for repeated lookups.
 */
package app.purchase

import android.os.Process
import android.service.notification.StatusBarNotification
import android.os.UserHandle
import dralalio.launcher.core.DialogHost

/**
 * A package in one user profile: the same package in a work profile is a different key.
 */
class PackageUserKey(packageName: String = "", user: UserHandle = Process.myUserHandle()) {
    var packageName: String = packageName
        private set
    var user: UserHandle = user
        private set

    /**
     * The host is not stored; this builds the same key as the primary constructor.
     */
    constructor(host: DialogHost, packageName: String, user: UserHandle) : this(packageName, user)

    /** Refills this key from a notification, so one key can be reused for lookups. */
    fun getEntry(sbn: StatusBarNotification) {
        packageName = sbn.packageName
        user = sbn.user
    }

    /** Key under which per-package settings such as a custom title are stored. */
    val titleKey: String
        get() = "$packageName#${user.hashCode()}"

    override fun equals(other: Any?): Boolean =
        this === other || other is PackageUserKey && packageName == other.packageName && user == other.user

    /**
     * Built from the same two fields as equals, so equal keys hash alike. Refilling a key that
     * sits in a hash map changes its hash.
     */
    override fun hashCode(): Int = 31 * packageName.hashCode() + user.hashCode()

    override fun toString(): String = "PackageUserKey($packageName, $user)"
}
