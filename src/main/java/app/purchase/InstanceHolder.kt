/*
 * Declares an internal singleton object that has no members.
 */
package app.purchase

internal object InstanceHolder
