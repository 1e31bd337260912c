package app.purchase

/**
 * A package in one user profile, the profile given by its serial number: the unit the app list
 * tasks work on (every activity of the package in that profile).
 */
data class PackageUserEntry(val packageName: String, val userSerial: Long)
