package app.purchase

/**
 * The base of the app list's managers ([AppManagerBase]); nothing calls a member of it, so it
 * declares none.
 */
abstract class BaseManager
