/*
 * Declares a singleton object that has no members.
 */
package app.purchase

object ObjectHolder {
}
