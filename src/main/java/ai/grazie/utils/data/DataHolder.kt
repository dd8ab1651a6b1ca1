/*
 * Reads a key from a DataHolder and decodes its JSON into T.
 */
package ai.grazie.utils.data

import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer

inline fun <reified T : Any> DataHolder.getValue(key: String, failIfNotFound: Boolean = true): T? {
    val element: JsonElement? = this[key]
    // A missing key throws unless failIfNotFound is false, which gives null; a stored JSON null
    // gives null either way.
    return when {
        element == null -> {
            if (failIfNotFound) {
                throw IllegalArgumentException("Failed to find parameter '$key'")
            }
            null
        }

        element is JsonNull -> null
        else -> JSON.Default.parse(serializer<T>(), element)
    }
}
