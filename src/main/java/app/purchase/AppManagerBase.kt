/*
 * Declares AppManagerBase, an open subclass of BaseManager with no members.
 */
package app.purchase

open class AppManagerBase : BaseManager()
