package ai.grazie.model.llm.utils

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.serialization.serializer

/**
 * Reads the attribute under key as T, or null when the key is absent. A Json value that fails to
 * parse raises badRequest; a value that parses or is stored as non-T throws IllegalStateException.
 */
public inline fun <reified T> Attributes.getParameter(key: Attributes.Key): T? {
    val value = get(key) ?: return null
    // JSON values are deserialized into T; anything else is taken as stored
    val raw = when (value) {
        is Attributes.Value.Json -> JSON.Default.parseOrNull(serializer<T>(), value.value)
            ?: badRequest("Parameter ${key.fqdn} is not valid")
        else -> value.value
    }
    // Never null here: a Json value that parses to null has already raised badRequest above.
    return raw?.let {
        // The safe cast rejects values of another type, such as a stored String read as Double.
        it as? T ?: throw IllegalStateException("Parameter value of ${key.fqdn} is not within its bounds")
    }
}

public fun Attributes.getTemperature(): Double? = getParameter<Double?>(LLMParameters.Temperature)

public fun Attributes.getSeed(): Long? = getParameter<Long?>(LLMParameters.Seed)

public fun Attributes.getTopP(): Double? = getParameter<Double?>(LLMParameters.TopP)

public fun Attributes.getTopK(): Long? = getParameter<Long?>(LLMParameters.TopK)

public fun Attributes.getResponseFormat(): LLMResponseFormat? =
    getParameter<LLMResponseFormat>(LLMParameters.ResponseFormat)
