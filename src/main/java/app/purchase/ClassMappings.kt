/*
 * Converts between Kotlin class references and Java Class objects. The Java side comes from
 * casting to the JVM's ClassReference and reading its wrapped class, and the Kotlin side comes
 * from Reflection; a reference of any other type makes the cast throw.
 */
package app.purchase

import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass as ClassRef

// Returns the boxed wrapper class for a primitive class, otherwise the class itself.
public fun <T : Any> getJavaObjectType(classRef: ClassRef<T>): Class<T> {
	val jClass = (classRef as ClassReference).jClass
	if (!jClass.isPrimitive) {
		return jClass as Class<T>
	}
	// Matches on the JVM primitive name, so int becomes Integer; a name outside the list returns
	// the primitive class unchanged.
	return when (jClass.name) {
		"boolean" -> java.lang.Boolean::class.java
		"char" -> java.lang.Character::class.java
		"double" -> java.lang.Double::class.java
		"float" -> java.lang.Float::class.java
		"long" -> java.lang.Long::class.java
		"int" -> java.lang.Integer::class.java
		"short" -> java.lang.Short::class.java
		"byte" -> java.lang.Byte::class.java
		"void" -> java.lang.Void::class.java
		else -> jClass
	} as Class<T>
}

/**
 * Unlike getJavaObjectType, primitives stay primitive here: int's reference yields int, not
 * Integer.
 */
public fun <T : Any> getJavaClass(classRef: ClassRef<T>): Class<T> {
	return (classRef as ClassReference).jClass as Class<T>
}

public fun <T : Any> getKotlinClass(clazz: Class<T>): ClassRef<T> {
	return Reflection.getOrCreateKotlinClass(clazz) as ClassRef<T>
}
