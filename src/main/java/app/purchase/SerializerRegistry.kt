/*
 * A sealed registry that passes its entries to a PolymorphicRegistrar and looks up, under a base
 * class, a serializer for a value or a deserializer for a class name.
 */
package app.purchase

import kotlin.reflect.KClass
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
public sealed class SerializerRegistry {
    public abstract fun include(collector: PolymorphicRegistrar)
    public abstract fun <T : Any> findPolymorphicSerializer(baseClass: KClass<in T>, value: T): kotlinx.serialization.SerializationStrategy<T>?
    public abstract fun <T : Any> findPolymorphicDeserializer(baseClass: KClass<in T>, className: String): kotlinx.serialization.DeserializationStrategy<out T>?
}
