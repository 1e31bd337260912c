/*
 * Wraps a Java class as a ClassReference whose equality and hash depend only on that class,
 * ignoring name.
 */
package app.purchase

class ClassReference2(override val javaClass: Class<*>, name: String) : ClassReference {
    override fun equals(other: Any?) = other is ClassReference2 && this.javaClass == other.javaClass
    override fun hashCode() = this.javaClass.hashCode()
    override fun toString() = "$javaClass (Kotlin reflection is not available)"

}
