/*
 * Declares an empty class with no members or behavior.
 */
package app.purchase

class LayoutPlaceholder
