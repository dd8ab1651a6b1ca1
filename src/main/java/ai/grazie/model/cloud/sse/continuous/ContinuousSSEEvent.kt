/*
 * Models the events of a continuous server-sent stream and decodes them. parse reads one event's
 * JSON data and picks a serializer from its type field. The result is either caller-defined Data
 * or an exception event in the first or the second wire format. ContinuousSSEException mirrors the
 * second format's four kinds as throwable exceptions that carry a message.
 */
package ai.grazie.model.cloud.sse.continuous

import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An event of a continuous stream: payload data or one of the exception events that end the stream.
 */
sealed interface ContinuousSSEEvent {
    /**
     * An empty companion, so that parse can be attached to it as an extension.
     */
    companion object
}

/**
 * Caller payload types implement this; parse needs their serializer to produce a
 * ContinuousSSEEvent.
 */
interface Data : ContinuousSSEEvent

@Serializable
sealed class ContinuousSSEExceptionEvent : ContinuousSSEEvent {
    @Serializable
    @SerialName("exception.timeout")
    data class Timeout(val message: String) : ContinuousSSEExceptionEvent()

    @Serializable
    @SerialName("exception.cancellation")
    data class Cancellation(val reason: String) : ContinuousSSEExceptionEvent()

    @Serializable
    @SerialName("exception.error")
    data class Error(val errorMessage: String) : ContinuousSSEExceptionEvent()
}

@Serializable
sealed class ContinuousSSEExceptionEventV2 : ContinuousSSEEvent {
    @Serializable
    @SerialName("exception.v2.timeout")
    data class Timeout(val message: String) : ContinuousSSEExceptionEventV2()

    @Serializable
    @SerialName("exception.v2.cancellation")
    data class Cancellation(val reason: String) : ContinuousSSEExceptionEventV2()

    @Serializable
    @SerialName("exception.v2.premature_end")
    data class PrematureEnd(val reason: String) : ContinuousSSEExceptionEventV2()

    @Serializable
    @SerialName("exception.v2.error")
    data class Error(val errorMessage: String) : ContinuousSSEExceptionEventV2()
}

sealed class ContinuousSSEException(message: String) : Exception(message) {
    class Timeout(message: String) : ContinuousSSEException(message)
    class Cancellation(message: String) : ContinuousSSEException(message)
    class PrematureEnd(message: String) : ContinuousSSEException(message)
    class Error(message: String) : ContinuousSSEException(message)
}

/**
 * Decodes one event's data: a `type` of `exception.v2.*` or `exception.*` gives an exception event, any other
 * value is decoded with [serializer]. Data that is not a JSON object throws.
 */
fun ContinuousSSEEvent.Companion.parse(value: String, serializer: KSerializer<*>, json: JSON): ContinuousSSEEvent {
    val element = json.parseJsonElement(value)
    // A missing or JSON-null type becomes the empty string, which picks the caller's serializer.
    val type = element.jsonObject["type"]?.jsonPrimitive?.contentOrNull.orEmpty()
    val strategy = when {
        // The v2 prefix must be tested first: exception.v2.timeout also starts with exception.,
        // and the first format's serializer has no such name.
        type.startsWith("exception.v2.") -> ContinuousSSEExceptionEventV2.serializer()
        type.startsWith("exception.") -> ContinuousSSEExceptionEvent.serializer()
        else -> serializer
    }
    // The cast throws when the caller's serializer yields something that is not a
    // ContinuousSSEEvent.
    return json.parse(strategy, element) as ContinuousSSEEvent
}
