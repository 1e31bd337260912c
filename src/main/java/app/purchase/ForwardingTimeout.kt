/*
 * Keeps one Timeout object fixed while the state behind it changes. Each override calls the
 * current delegate, so swapping the delegate with setDelegate redirects every later read and
 * write.
 */
package app.purchase

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okio.Timeout

/**
 * A [Timeout] that forwards all calls to another one. The delegate can be replaced at runtime.
 */
open class ForwardingTimeout(private var delegate: Timeout) : Timeout() {

    fun delegate(): Timeout {
        return delegate
    }

    fun setDelegate(delegate: Timeout): ForwardingTimeout {
        this.delegate = delegate
        // Returns this wrapper rather than the new delegate, so calls can be chained.
        return this
    }

    override fun deadlineNanoTime(timeout: Long): Timeout {
        // The setters return the delegate's result rather than this wrapper, so a chained call
        // goes on against the delegate.
        return delegate.deadlineNanoTime(timeout)
    }

    override fun timeout(duration: Long, unit: TimeUnit): Timeout {
        return delegate.timeout(duration, unit)
    }

    @Throws(InterruptedIOException::class)
    override fun throwIfReached() {
        // This throws InterruptedIOException when the delegate's deadline has passed or the thread
        // is interrupted.
        delegate.throwIfReached()
    }

    override fun clearTimeout(): Timeout {
        return delegate.clearTimeout()
    }

    override fun timeoutNanos(): Long {
        return delegate.timeoutNanos()
    }

    override fun hasDeadline(): Boolean {
        return delegate.hasDeadline()
    }

    override fun clearDeadline(): Timeout {
        return delegate.clearDeadline()
    }

    override fun deadlineNanoTime(): Long {
        return delegate.deadlineNanoTime()
    }
}
