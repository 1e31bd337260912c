/*
 * Identifies a launcher activity within one user profile by pairing its component name with a
 * profile serial number, so the same activity in two profiles yields two distinct keys. Equality
 * and hashing both use the component and the serial, which makes keys usable in hash maps and
 * sets, and toPackageKey drops the class name to group activities by package and user.
 */
package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo

class AppKey(val component: ComponentName, val userSerial: Long) {

	constructor(packageName: String, className: String, userSerial: Long) : this(
		ComponentName(packageName, className),
		userSerial)
	/**
	 * Turns the activity's user handle into a serial through the cache.
	 */
	constructor(profileCache: ProfileCache, info: LauncherActivityInfo) : this(
		info.componentName,
		profileCache.getSerialNumber(info.user))

	val packageName: String
		get() = component.packageName

	val className: String
		get() = component.className

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is AppKey) {
			return false
		}
		val key = other as AppKey
		return if (component != key.component) {
			false
		} else userSerial == key.userSerial
	}

	override fun hashCode(): Int {
		var result = component.hashCode()
		result = 31 * result + userSerial.hashCode()
		return result
	}

	fun toPackageKey(): PackageUserEntry {
		return PackageUserEntry(packageName, userSerial)
	}

	override fun toString(): String {
		return "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=$component, OBTv3jW8ffAjfg=$userSerial)"
	}
}
