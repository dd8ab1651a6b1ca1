/*
 * Keeps typed key-value attributes and converts them to and from a JSON object. toDataHolder and
 * toAttributes convert through JSON elements, and the serializers encode through that DataHolder
 * form. As a result the key kind is not written, and it is guessed again from the JSON shape when
 * read back.
 */
package ai.grazie.utils.attributes

import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Ordered attribute map. On the wire a flat JSON object: Text as a string, Bool as a boolean,
 * Json as the element itself (so a Json string or boolean reads back as Text or Bool).
 */
@Serializable(with = AttributesSerializer::class)
class Attributes(private val values: Map<Key, Value>) {
    val keys: Set<Key> get() = values.keys

    operator fun get(key: Key): Value? = values[key]

    /**
     * Returns null when the key is missing or its value is not Json; since keys match by name, a
     * Text value stored under the same name counts as not Json.
     */
    fun getJson(key: Key.Json): Value.Json? = values[key] as? Value.Json

    override fun equals(other: Any?): Boolean = other is Attributes && values == other.values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "Attributes($values)"

    /**
     * Keys are equal by [fqdn] alone, whatever their kind.
     */
    @Serializable(with = KeySerializer::class)
    sealed class Key(val fqdn: String) {
        class Text(fqdn: String) : Key(fqdn)
        class Bool(fqdn: String) : Key(fqdn)
        class Json @Deprecated("Use AttributeDescriptor.Json") constructor(fqdn: String) : Key(fqdn)

        /**
         * Equality ignores the subclass, so a Text key and a Json key with the same name replace
         * each other in a map.
         */
        override fun equals(other: Any?): Boolean = other is Key && fqdn == other.fqdn

        override fun hashCode(): Int = fqdn.hashCode()

        override fun toString(): String = fqdn
    }

    sealed class Value {
        abstract val value: Any

        data class Text(override val value: String) : Value()
        data class Bool(override val value: Boolean) : Value()

        /**
         * [value] is raw JSON text.
         */
        data class Json(override val value: String) : Value()
    }

    companion object {
        fun build(builder: AttributesBuilder.() -> Unit): Attributes = AttributesBuilder().apply(builder).build()
    }
}

/**
 * The !! holds because every key comes from this map's own keys.
 */
fun Attributes.toDataHolder(): DataHolder = DataHolder(keys.associate { it.fqdn to get(it)!!.toJsonElement() })

/**
 * Each entry's kind is guessed from its JSON shape: for example, "a" becomes Text, true becomes
 * Bool, and 3 or {} becomes Json.
 */
fun DataHolder.toAttributes(): Attributes = Attributes(data.entries.associate { (key, element) -> element.toAttribute(key) })

/**
 * A Json value is parsed here, so text that is not valid JSON throws.
 */
private fun Attributes.Value.toJsonElement(): JsonElement = when (this) {
    is Attributes.Value.Text -> JsonPrimitive(value)
    is Attributes.Value.Bool -> JsonPrimitive(value)
    is Attributes.Value.Json -> JSON.Default.parseJsonElement(value)
}

@Suppress("DEPRECATION")
private fun JsonElement.toAttribute(key: String): Pair<Attributes.Key, Attributes.Value> = when {
    this is JsonPrimitive && isString -> Attributes.Key.Text(key) to Attributes.Value.Text(content)
    // booleanOrNull is non-null only for the literals true and false, so numbers and JSON null
    // fall through to Json.
    this is JsonPrimitive && booleanOrNull != null -> Attributes.Key.Bool(key) to Attributes.Value.Bool(content.toBoolean())
    else -> Attributes.Key.Json(key) to Attributes.Value.Json(toString())
}

internal object KeySerializer : KSerializer<Attributes.Key> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ai.grazie.utils.attributes.Attributes.Key", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Attributes.Key) = encoder.encodeString(value.fqdn)

    /**
     * A key read on its own always becomes a Json key; since keys compare by name, it still finds
     * values stored under a Text or Bool key.
     */
    @Suppress("DEPRECATION")
    override fun deserialize(decoder: Decoder): Attributes.Key = Attributes.Key.Json(decoder.decodeString())
}

internal object AttributesSerializer : KSerializer<Attributes> {
    private val delegate = MapSerializer(String.serializer(), JsonElement.serializer())

    override val descriptor: SerialDescriptor = delegate.descriptor

    /**
     * Writes a map of names to JSON elements, so a Json value appears inline rather than as a
     * quoted string.
     */
    override fun serialize(encoder: Encoder, value: Attributes) = encoder.encodeSerializableValue(delegate, value.toDataHolder().data)

    override fun deserialize(decoder: Decoder): Attributes = DataHolder(decoder.decodeSerializableValue(delegate)).toAttributes()
}
