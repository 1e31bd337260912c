package app.purchase

/**
 * Open so that more specific implementations can extend it.
 */
internal open class FallbackImpl : BaseImpl()
