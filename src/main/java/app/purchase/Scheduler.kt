/*
 * Runs dispatched blocks on a named daemon thread pool, optionally wrapping each block so its task
 * context is reset after it runs. One shared daemon thread takes the refused blocks.
 * SchedulerDefaults supplies the pool sizes and idle time, and Clock is the time-source interface.
 */
package app.purchase

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

// kotlinx.coroutines keeps its scheduler (CoroutineScheduler, TaskContext, the pool defaults and
// DefaultExecutor) internal, so BoundedDispatcher, ZeroCounter and NanoClock run on these.

/** What a dispatched task carries: its mode, and [reset], called once the task has run. */
interface TaskContext {
    val taskMode: Int

    fun reset()
}

/** Time source of the scheduler. */
abstract class Clock {
    abstract fun nowNanos(): Long
}

/** Pool sizes and idle time as kotlinx.coroutines' default scheduler sets them. */
object SchedulerDefaults {
    /**
     * The processor count, but never below 2.
     */
    val CORE_POOL_SIZE: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    /**
     * 2 to the 21st minus 2, that is 2097150.
     */
    const val MAX_POOL_SIZE: Int = (1 shl 21) - 2
    val IDLE_TIME_NANOS: Long = TimeUnit.SECONDS.toNanos(60)
}

/**
 * Worker pool of [BoundedDispatcher]: up to corePoolSize daemon threads named after the scheduler
 * run the blocks in the order given; a worker idle for idleTimeNanos ends.
 */
class Scheduler(corePoolSize: Int, maxPoolSize: Int, idleTimeNanos: Long, schedulerName: String) {
    private val workerCount = AtomicInteger()
    /**
     * With an unbounded queue, new threads start only up to corePoolSize, and maxOf keeps the
     * maximum at least the core size, as the executor's constructor requires. idleTimeNanos must
     * be above zero, since allowCoreThreadTimeOut(true) throws on a zero keep-alive.
     */
    private val pool = ThreadPoolExecutor(
        corePoolSize, maxOf(corePoolSize, maxPoolSize), idleTimeNanos, TimeUnit.NANOSECONDS, LinkedBlockingQueue()
    ) { runnable ->
        Thread(runnable, "$schedulerName-worker-${workerCount.incrementAndGet()}").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    fun dispatch(block: Runnable) {
        // Runs the block as given, with no context to reset.
        pool.execute(block)
    }

    fun dispatch(block: Runnable, context: TaskContext, tailDispatch: Boolean) {
        // Wraps the block so its context is reset afterwards; tailDispatch plays no part here.
        pool.execute(createTask(block, context))
    }

    /** [block] as one task that resets [context] after it ran. */
    fun createTask(block: Runnable, context: TaskContext): Runnable = Runnable {
        // reset sits in finally, so it runs even when the block throws.
        try {
            block.run()
        } finally {
            context.reset()
        }
    }
}

/** Takes the blocks a [Scheduler] refused: one daemon thread runs them in order. */
object DefaultExecutor {
    /**
     * A single daemon thread, so queued tasks run one at a time in order and the thread does not
     * keep the JVM alive.
     */
    private val thread = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kotlinx.coroutines.DefaultExecutor").apply { isDaemon = true }
    }

    fun dispatch(context: CoroutineContext, block: Runnable) {
        // The coroutine context is not read; the block is queued as is.
        enqueue(block)
    }

    fun enqueue(task: Runnable) {
        thread.execute(task)
    }
}
