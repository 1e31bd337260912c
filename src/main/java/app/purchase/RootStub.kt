package app.purchase

/**
 * The root of the stub classes in this package; it has no members of its own.
 */
internal open class RootStub
