/*
 * Typed handles to attributes. Each descriptor fixes a key kind and encodes a typed value into the
 * matching Value kind, which AttributesBuilder.add stores under the key.
 */
package ai.grazie.utils.attributes

import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer

abstract class AttributeDescriptor<K : Attributes.Key, V : Attributes.Value, T : Any>(val key: K) {
    abstract fun encode(value: T): V

    class Text(name: String) : AttributeDescriptor<Attributes.Key.Text, Attributes.Value.Text, String>(Attributes.Key.Text(name)) {
        override fun encode(value: String) = Attributes.Value.Text(value)
    }

    /**
     * Encodes exactly like Text; the builder skips a null value for any descriptor.
     */
    class OptText(name: String) : AttributeDescriptor<Attributes.Key.Text, Attributes.Value.Text, String>(Attributes.Key.Text(name)) {
        override fun encode(value: String) = Attributes.Value.Text(value)
    }

    class OptBool(name: String) : AttributeDescriptor<Attributes.Key.Bool, Attributes.Value.Bool, Boolean>(Attributes.Key.Bool(name)) {
        override fun encode(value: Boolean) = Attributes.Value.Bool(value)
    }

    @Suppress("DEPRECATION")
    open class Json<T : Any>(name: String, private val serializer: KSerializer<T>) :
        AttributeDescriptor<Attributes.Key.Json, Attributes.Value.Json, T>(Attributes.Key.Json(name)) {
        /**
         * Serializes with the default JSON instance, so the value is stored as raw JSON text; for
         * example, a Ticket becomes an object string.
         */
        override fun encode(value: T) = Attributes.Value.Json(JSON.Default.string(serializer, value))
    }
}
