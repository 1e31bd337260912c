/*
 * Declares a single operation that turns one string into another.
 */
package app.purchase

interface StringMapper {
    fun map(str: String): String
}
