/*
 * Wraps a kotlinx Json instance with decoding from text or a JsonElement, raw element parsing and
 * encoding; the companion's reified helpers resolve the serializer for T and go through Default.
 */
package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

abstract class JSON(val json: Json) {
    /**
     * Default skips object keys that have no matching property instead of failing the decode.
     */
    object Default : JSON(Json { ignoreUnknownKeys = true })

    fun <T> parse(serializer: DeserializationStrategy<T>, value: String): T = json.decodeFromString(serializer, value)

    fun <T> parse(serializer: DeserializationStrategy<T>, value: JsonElement): T = json.decodeFromJsonElement(serializer, value)

    /**
     * Null when the text is not valid JSON or does not decode as T.
     */
    fun <T> parseOrNull(serializer: DeserializationStrategy<T>, value: String): T? =
        try {
            parse(serializer, value)
        } catch (_: IllegalArgumentException) {
            // SerializationException extends IllegalArgumentException, so both malformed text and
            // a shape mismatch end here; any other exception still propagates.
            null
        }

    fun parseJsonElement(value: String): JsonElement = json.parseToJsonElement(value)

    fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    companion object {
        inline fun <reified T> parse(value: String): T = Default.parse(serializer<T>(), value)

        inline fun <reified T> string(value: T): String = Default.string(serializer<T>(), value)
    }
}
