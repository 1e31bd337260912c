/*
 * A fun interface, so a lambda can be passed as the listener.
 */
package app.purchase

/** Told when the next calendar entry to show on home has changed. */
fun interface EventsChangedListener {
    fun onEventsChanged()
}
