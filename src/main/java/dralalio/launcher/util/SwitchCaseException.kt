package dralalio.launcher.util

/**
 * Thrown by a `when` that met a value it has no case for.
 */
class SwitchCaseException(value: Any?) : IllegalStateException("Unhandled case: $value")
