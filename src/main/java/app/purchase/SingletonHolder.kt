/*
 * Declares a singleton object with no members.
 */
package app.purchase

object SingletonHolder
