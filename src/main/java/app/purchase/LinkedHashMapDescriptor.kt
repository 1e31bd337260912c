/*
 * A map serial descriptor named kotlin.collections.LinkedHashMap, built from key and value
 * descriptors.
 */
package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

class LinkedHashMapDescriptor(keyDescriptor: SerialDescriptor, valueDescriptor: SerialDescriptor) :
    MapDescriptor("kotlin.collections.LinkedHashMap", keyDescriptor, valueDescriptor)
