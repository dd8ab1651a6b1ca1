/*
 * Serializes a DataHolder as a map from strings to JSON elements, writing each entry's key and
 * then its value inside one structure. Decoding accepts only a JSON decoder and rebuilds the
 * holder from a copy of the decoded object's entries.
 */
package ai.grazie.utils.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal object DataHolderSerializer : KSerializer<DataHolder> {
    override val descriptor: SerialDescriptor = MapSerializer(String.serializer(), JsonElement.serializer()).descriptor

    override fun serialize(encoder: Encoder, value: DataHolder) {
        encoder.encodeStructure(descriptor) {
            for ((key, element) in value.data) {
                // Each entry writes its key at element index 0 and its value at index 1 of the map
                // descriptor.
                encodeSerializableElement(descriptor, 0, String.serializer(), key)
                encodeSerializableElement(descriptor, 1, JsonElement.serializer(), element)
            }
        }
    }

    override fun deserialize(decoder: Decoder): DataHolder {
        if (decoder !is JsonDecoder) throw SerializationException("This class can be loaded only by JSON")
        // jsonObject throws when the decoded element is not a JSON object, so arrays and
        // primitives fail here.
        val data = decoder.decodeJsonElement().jsonObject.toMap()
        return DataHolder(data)
    }
}
