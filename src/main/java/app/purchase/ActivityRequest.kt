/*
 * Identifies a launcher activity by component and user, built from a LauncherActivityInfo or from
 * a stored app key and its user serial; equality and hash use both fields, so the same component
 * in two profiles gives two distinct requests.
 */
package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/**
 * A launcher activity in one user profile: what LauncherApps needs to start it or show its details.
 */
class ActivityRequest(val componentName: ComponentName, val user: UserHandle) {

    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    /** The activity of an app list key; a user serial no longer known is taken as the own profile. */
    constructor(key: AppKey, users: ProfileCache) : this(
        ComponentName(key.packageName, key.className),
        users.getUserForSerial(key.userSerial) ?: android.os.Process.myUserHandle())

    override fun equals(other: Any?): Boolean =
        this === other || other is ActivityRequest && componentName == other.componentName && user == other.user

    override fun hashCode(): Int = 31 * componentName.hashCode() + user.hashCode()

    override fun toString(): String = "ActivityRequest($componentName, $user)"
}
