package app.purchase

/**
 * What a scheduled task carries: its mode, and a reset once the task has run.
 */
interface TaskContext {
    val taskMode: Int
    fun reset()
}
