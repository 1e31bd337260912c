/*
 * Declares a map-shaped serial descriptor from the given name and key and value descriptors.
 */
package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

class KeyValueSerializer(name: String, keyDescriptor: SerialDescriptor, valueDescriptor: SerialDescriptor) :
    MapDescriptor(name, keyDescriptor, valueDescriptor)
