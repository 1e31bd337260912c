package dralalio.launcher.text

/**
 * Sealed, so every subclass must be in this package and module.
 */
sealed class FontOption
