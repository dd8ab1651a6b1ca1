/*
 * Implements the cloud transport on the JDK HTTP client. get awaits an asynchronous request and
 * returns the headers with the byte body. postSSE sends a blocking request and parses the response
 * lines into server-sent events. Both build their requests through request, which adds every value
 * of every header, and check the status before reading any data.
 */
package ai.grazie.examples.tasks

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * A [SuspendableHTTPClient] over java.net.http; a non-2xx status throws an [IOException] with the status and body.
 */
class JavaHTTPClient(private val client: HttpClient = HttpClient.newHttpClient()) : SuspendableHTTPClient {
    override suspend fun get(url: String, headers: HeaderCollection): HTTPResponse {
        val response = client.sendAsync(request(url, headers).GET().build(), HttpResponse.BodyHandlers.ofByteArray()).await()
        requireSuccess(response.statusCode()) { response.body().decodeToString() }
        return HTTPResponse(HeaderCollection(response.headers().map()), response.body())
    }

    override fun postSSE(url: String, body: ByteArray, contentType: String, headers: HeaderCollection): Flow<ServerSentEvent> = flow {
        val request = request(url, headers).header("Content-Type", contentType).header("Accept", "text/event-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()
        // send blocks the calling thread, which is why the flow is moved to Dispatchers.IO below;
        // the body is a lazy stream of lines that use closes.
        val response = client.send(request, HttpResponse.BodyHandlers.ofLines())
        response.body().use { lines ->
            requireSuccess(response.statusCode()) { lines.toList().joinToString("\n") }
            val data = mutableListOf<String>()
            // event is cleared after each dispatched event, while id and retry keep their last
            // value for all following events.
            var event: String? = null
            var id: String? = null
            var retry: Long? = null
            suspend fun dispatch() {
                if (data.isNotEmpty()) emit(ServerSentEvent(data.joinToString("\n"), event, id, retry))
                data.clear()
                event = null
            }
            // A blank line ends an event, so "data: a", "data: b", "" emits one event with data
            // "a\nb". A line such as ": note" has an empty field name and is skipped. A field
            // without a colon gets an empty value.
            for (line in lines.iterator()) {
                if (line.isEmpty()) dispatch()
                val value = line.substringAfter(':', "").removePrefix(" ")
                when (line.substringBefore(':')) {
                    "data" -> data += value
                    "event" -> event = value
                    "id" -> id = value
                    "retry" -> retry = value.toLongOrNull()
                }
            }
            // Emits a last event whose data lines were not followed by a blank line.
            dispatch()
        }
    }.flowOn(Dispatchers.IO)

    private fun request(url: String, headers: HeaderCollection) = HttpRequest.newBuilder(URI(url)).apply {
        for ((name, values) in headers.entries()) values.forEach { header(name, it) }
    }

    private inline fun requireSuccess(status: Int, body: () -> String) {
        if (status !in 200..299) throw IOException("HTTP $status: ${body()}")
    }
}
