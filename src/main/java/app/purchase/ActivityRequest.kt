package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/**
 * A launcher activity in one user profile: what LauncherApps needs to start it or show its details.
 */
class ActivityRequest(val componentName: ComponentName, val user: UserHandle) {

    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    override fun equals(other: Any?): Boolean =
        this === other || other is ActivityRequest && componentName == other.componentName && user == other.user

    override fun hashCode(): Int = 31 * componentName.hashCode() + user.hashCode()

    override fun toString(): String = "ActivityRequest($componentName, $user)"
}
