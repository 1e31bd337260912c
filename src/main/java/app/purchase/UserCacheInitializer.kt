/*
 * Gives a new app entry category 1 when its request is in the given list, and 0 otherwise.
 */
package app.purchase

/**
 * Gives the category bits of a new app entry: 1 when the activity is one of the given requests
 * (the components the launcher keeps out of its lists at first start).
 */
class UserCacheInitializer(private val requests: List<ActivityRequest>) {
    /**
     * A hash set, so each lookup is one hash probe instead of a scan of the list.
     */
    private val requestSet = requests.toHashSet()

    fun createIcon(request: ActivityRequest, iconTime: Long, isSystem: Boolean): Int =
        if (request in requestSet) 1 else 0
}
