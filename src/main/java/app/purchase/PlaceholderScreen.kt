/*
 * Declares an open ScreenBase subclass that adds nothing of its own.
 */
package app.purchase

open class PlaceholderScreen : ScreenBase() {
}
