/*
 * Single-method callback for telling a home row that its data changed.
 */
package app.purchase

/** Told when something a home row shows (the weather) has changed, so the row is bound again. */
fun interface UpdateNotifier {
    fun notifyUpdated()
}
