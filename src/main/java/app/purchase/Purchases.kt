/*
 * Declares Purchases as an empty singleton object with no members.
 */
package app.purchase

object Purchases
