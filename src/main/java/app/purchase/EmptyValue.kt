/*
 * Wraps one nullable value, which toString prints inside Empty[...].
 */
package app.purchase

internal class EmptyValue @PublishedApi internal constructor(@JvmField internal val value: Any?) {
  override fun toString() = "Empty[$value]"
}
