package dralalio.launcher.util

/**
 * Thrown (or logged) when a `when` meets a value none of its branches expects; the message is the
 * value itself.
 */
class SwitchCaseException(value: Any?) : RuntimeException("unexpected case: $value")
