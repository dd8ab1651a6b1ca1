/*
 * Gives concrete cloud clients two request paths over a SuspendableHTTPClient: a plain GET, and a
 * JSON POST whose server-sent events ContinuousEventFlow turns into typed events. Both build the
 * endpoint address with urlOf and the headers with headersOf, and both report each request to
 * annotationLogger.
 */
package ai.grazie.client.common.cloud

import ai.grazie.api.gateway.client.ContinuousEventFlow
import ai.grazie.api.gateway.client.SseDataFlow
import ai.grazie.api.gateway.client.TaskDataCollector
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.of
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.Data
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Base of the clients of one cloud service at [url]: every request carries the bearer token of [auth].
 */
abstract class SuspendableCloudClient(
    private val url: String,
    private val auth: AuthType,
    private val client: SuspendableHTTPClient,
    private val json: JSON,
    authVersion: AuthVersion,
) {
    /**
     * Subclasses supply the logger; it is read on every request, so replacing it affects later
     * calls.
     */
    abstract var annotationLogger: AnnotationLogger

    protected suspend fun get(api: API, options: RequestOptions = RequestOptions()): HTTPResponse {
        annotationLogger.annotate("GET ${api.path}")
        return client.get(urlOf(api), headersOf(options))
    }

    /**
     * Posts [request] as JSON and streams the events of the answer: data events decoded with [serializer],
     * exception events thrown as [ContinuousSSEException]s, which ends the flow.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <Req : Any, T> receiveContinuousSSE(
        api: TypedApi<Req, *>,
        request: Req,
        serializer: KSerializer<T>,
        options: RequestOptions,
    ): Flow<T> {
        // The body is serialized when this method is called, with the serializer looked up for the
        // API's request type, and not when the flow is collected.
        val body = json.string(serializer(api.requestType.type), request)
        val events = ContinuousEventFlow(
            SseDataFlow(client.postSSE(urlOf(api), body.encodeToByteArray(), "application/json", headersOf(options))),
            serializer, json,
        )
        // The annotation is logged inside the flow, so there is one POST line per collection
        // rather than per call.
        return flow {
            annotationLogger.annotate("POST ${api.path}")
            events.collect { event ->
                // TaskDataCollector throws each exception event as its ContinuousSSEException.
                if (event is Data) emit(event as T) else TaskDataCollector({}, ContinuousSSEEvent).emit(event)
            }
        }
    }

    private fun urlOf(api: API) = url.trimEnd('/') + api.prefix + api.path

    private fun headersOf(options: RequestOptions) =
        HeaderCollection.of("Authorization" to listOf("Bearer ${auth.token}")) + options.headers
}
