/*
 * Serializes lists through an ArrayList builder: decoding fills the builder and hands it back
 * unchanged as the List, while encoding iterates the list directly.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

internal class ArrayListSerializer<E>(element: KSerializer<E>) : CollectionBuilderSerializer<E, List<E>, ArrayList<E>>(element) {
  override fun builder(): ArrayList<E> = arrayListOf()
  override val descriptor: SerialDescriptor = ArrayListDescriptor(element.descriptor)

  override fun ArrayList<E>.toResult(): List<E> = this

  // Reuses the list when it already is an ArrayList
  override fun List<E>.toBuilder(): ArrayList<E> = this as? ArrayList<E> ?: ArrayList(this)
  override fun List<E>.collectionIterator(): Iterator<E> = iterator()
  override fun List<E>.collectionSize(): Int = size
  override fun ArrayList<E>.builderSize(): Int = size
  /**
   * Pre-sizes the builder so a known element count avoids repeated growth.
   */
  override fun checkCapacity(builder: ArrayList<E>, size: Int) = builder.ensureCapacity(size)
  /**
   * Positional insert shifts any later elements right.
   */
  override fun ArrayList<E>.insert(index: Int, element: E) {
    add(index, element)
  }
}
