package app.purchase

/**
 * The base of the holder classes in this package; it has no members of its own.
 */
internal open class BaseHolder
