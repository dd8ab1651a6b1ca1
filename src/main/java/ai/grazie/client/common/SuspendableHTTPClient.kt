package ai.grazie.client.common

import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow

/**
 * The HTTP transport under the cloud clients. Both calls throw on a non-2xx status.
 */
interface SuspendableHTTPClient {
    /**
     * The headers arrive already complete. SuspendableCloudClient adds the authorization header
     * before calling.
     */
    suspend fun get(url: String, headers: HeaderCollection): HTTPResponse

    /**
     * Cold flow: each collect sends the request and emits the events of the response as they arrive.
     */
    fun postSSE(url: String, body: ByteArray, contentType: String, headers: HeaderCollection): Flow<ServerSentEvent>
}
