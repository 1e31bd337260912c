package dralalio.launcher.util

/**
 * Lazy values for objects used only on the main thread, so no locking is needed.
 */
object LazyUtils {
    fun <T> lazyNone(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
}
