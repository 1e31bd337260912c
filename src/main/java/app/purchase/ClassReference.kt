/*
 * Declares one read-only property: the Java class an implementer stands for.
 */
package app.purchase

/**
 * Something that stands for a Java class.
 */
interface ClassReference {
    val javaClass: Class<*>
}
