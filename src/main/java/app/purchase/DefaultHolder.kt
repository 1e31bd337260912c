/*
 * Declares an open, file-private holder that adds nothing to BaseHolder.
 */
package app.purchase

private open class DefaultHolder : BaseHolder()
