package dralalio.launcher.util

/**
 * An app, shortcut or icon entry that cannot be built or stored (no label, no intent, bad serial
 * number...).
 */
class EntityException(message: String) : Exception(message)
