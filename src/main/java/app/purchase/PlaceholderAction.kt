/*
 * Open subclass of BaseAction with no members of its own.
 */
package app.purchase

internal open class PlaceholderAction : BaseAction()
