/*
 * Sends coroutine blocks to a Scheduler built from the pool sizes, idle time and name given at
 * construction. Whenever that Scheduler throws RejectedExecutionException, the block goes to
 * DefaultExecutor instead.
 */
package app.purchase

import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

open class BoundedDispatcher(
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val idleTimeNanos: Long,
    private val schedulerName: String
) : CoroutineDispatcher() {

    /**
     * Takes the idle time from SchedulerDefaults, so callers choose only pool sizes and name.
     */
    constructor(
        corePoolSize: Int =
            SchedulerDefaults.CORE_POOL_SIZE,
        maxPoolSize: Int = SchedulerDefaults.MAX_POOL_SIZE,
        schedulerName: String = "DefaultDispatcher"
    ) : this(corePoolSize, maxPoolSize, SchedulerDefaults.IDLE_TIME_NANOS, schedulerName)

    private var coroutineScheduler = createScheduler()

    private fun createScheduler() =
        Scheduler(corePoolSize, maxPoolSize, idleTimeNanos, schedulerName)

    /**
     * Tries the Scheduler first. On rejection, the same context and block go to DefaultExecutor,
     * so the exception never reaches the caller.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        try {
            coroutineScheduler.dispatch(block)
        } catch (e: RejectedExecutionException) {
            DefaultExecutor.dispatch(context, block)
        }
    }


    fun dispatchOnScheduler(block: Runnable, context: TaskContext, tailDispatch: Boolean) {
        try {
            coroutineScheduler.dispatch(block, context, tailDispatch)
        } catch (e: RejectedExecutionException) {
            DefaultExecutor.enqueue(
                coroutineScheduler.createTask(
                    block,
                    context
                )
            )
        }
    }

}
