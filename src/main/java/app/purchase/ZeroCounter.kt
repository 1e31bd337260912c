/*
 * A single shared task context whose mode is always zero and whose reset does nothing.
 */
package app.purchase

object ZeroCounter : TaskContext {
	override fun reset() {}
	private val value = 0

	override val taskMode: Int
		get() = value
}
