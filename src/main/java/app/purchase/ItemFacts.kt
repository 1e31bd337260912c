/*
 * difference hashes other once, then keeps repeats in this list, e.g. [a, a, b] minus [b] gives
 * [a, a]; equality follows equals and hashCode.
 */
package app.purchase

/** What kind of item this is, as the model files it: 0 an app, 1 a widget, 2 a shortcut. */
val Item.itemType: Int get() = getBinder().type

/** The package of the item's app. */
val Item.packageName: String get() = getSettings().packageName

/** The items of this list that [other] does not hold, in this list's order. */
fun <T> List<T>.difference(other: List<T>): List<T> {
    val others = other.toHashSet()
    return filter { it !in others }
}
