/*
 * Collects named values as JSON elements for a DataHolder. The typed setters encode through the
 * default JSON serializer, json parses raw text, and a null value of either kind is stored as
 * JsonNull. Every insert goes through doPut, which rejects a key already present, and build wraps
 * the collected map.
 */
package ai.grazie.utils.data

import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer
import kotlinx.serialization.serializerOrNull
import kotlin.reflect.typeOf

class DataHolderBuilder {
    private val parameters = mutableMapOf<String, JsonElement>()

    private inline fun <reified T : Any> putData(key: String, value: T?) {
        // Fails with IllegalStateException before encoding when no serializer exists for T.
        check(serializerOrNull(typeOf<T>()) != null) { "Missing serializer for class '${T::class.simpleName}'" }
        val jsonElement = if (value != null) JSON.Default.json.encodeToJsonElement(serializer<T>(), value) else JsonNull
        doPut(key, jsonElement)
    }

    internal fun doPut(key: String, value: JsonElement) {
        val old = parameters.put(key, value)
        if (old != null) throw IllegalArgumentException("Overwriting key '$key'")
    }

    fun text(key: String, value: String?) = putData(key, value)

    fun bool(key: String, value: Boolean?) = putData(key, value)

    fun int(key: String, value: Int?) = putData(key, value)

    fun double(key: String, value: Double?) = putData(key, value)

    fun json(key: String, value: String?) {
        val jsonElement = if (value != null) JSON.Default.parseJsonElement(value) else JsonNull
        doPut(key, jsonElement)
    }

    internal fun build(): DataHolder = DataHolder(parameters)
}
