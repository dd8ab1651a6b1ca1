/*
 * Collects attributes in insertion order and freezes them into Attributes; a later entry under the
 * same name replaces the earlier value but keeps its first position.
 */
package ai.grazie.utils.attributes

class AttributesBuilder {
    private val values = LinkedHashMap<Attributes.Key, Attributes.Value>()

    fun text(key: String, value: String) {
        values[Attributes.Key.Text(key)] = Attributes.Value.Text(value)
    }

    /**
     * [value] is raw JSON text; null adds nothing.
     */
    @Suppress("DEPRECATION")
    fun optJson(key: String, value: String?) {
        if (value != null) values[Attributes.Key.Json(key)] = Attributes.Value.Json(value)
    }

    /**
     * A null value adds nothing.
     */
    fun <T : Any> add(descriptor: AttributeDescriptor<*, *, T>, value: T?) {
        if (value != null) values[descriptor.key] = descriptor.encode(value)
    }

    /**
     * Copies the map, so later builder calls do not change Attributes that were already built.
     */
    internal fun build(): Attributes = Attributes(values.toMap())
}
