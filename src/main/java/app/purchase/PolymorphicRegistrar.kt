package app.purchase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass as ClassRef

/**
 * Receives serializer registrations for classes and polymorphic hierarchies.
 */
interface PolymorphicRegistrar {

    /**
     * Registers the provider of the default deserializer for subclasses of [baseClass].
     */
    fun <Base : Any> registerDefaultDeserializer(
            baseClass: ClassRef<Base>,
            defaultDeserializer: Function1<in String?, out DeserializationStrategy<out Base>>
    )

    /**
     * Adds a [KSerializer] of a polymorphic subclass of a base class.
     */
    fun <Base : Any, Sub : Base> registerSubclass(
            baseClass: ClassRef<Base>,
            subClass: ClassRef<Sub>,
            serializer: KSerializer<Sub>
    )

    /**
     * Adds a [KSerializer] of a concrete class.
     */
    fun <T : Any> registerClass(kClass: ClassRef<T>, serializer: KSerializer<T>)
}
