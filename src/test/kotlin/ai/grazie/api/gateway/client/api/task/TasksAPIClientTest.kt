/*
 * Tests TasksAPIClient against a task gateway that is started once on a local port and stopped
 * after all tests, sending requests through the example JavaHTTPClient. It checks V2 and V3
 * execution streams, the roster, exception events that end a stream, refused unauthenticated
 * requests and the parsing of single V2 events. Header changes go through a delegating client, so
 * a test can add a failure-request header or drop Authorization without changing the client under
 * test.
 */
@file:Suppress("DEPRECATION")

package ai.grazie.api.gateway.client.api.task

import ai.grazie.api.gateway.api.task.TaskAPI
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.examples.tasks.JavaHTTPClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.of
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.parse
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.data.v3
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.model.task.library.text.TextChangeToneTask
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import standin.gateway.startTaskGateway
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TasksAPIClientTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port; url reads the bound port back from the server
         * address.
         */
        private val server = startTaskGateway(0)
        private val url = "http://127.0.0.1:${server.address.port}/"
        private val http = JavaHTTPClient()

        /**
         * Under its default per-method lifecycle, JUnit calls AfterAll only on a static method,
         * hence JvmStatic.
         */
        @JvmStatic
        @AfterAll
        fun stop() = server.stop(0)
    }

    private fun client(http: SuspendableHTTPClient = Companion.http) =
        TasksAPIClient(url, AuthType.User("token"), http, AnnotationLogger.None)

    /** The example's client with the request headers changed on every call. */
    private fun httpWith(change: (HeaderCollection) -> HeaderCollection) = object : SuspendableHTTPClient by http {
        override suspend fun get(url: String, headers: HeaderCollection) = http.get(url, change(headers))
        // Only get and postSSE are overridden, so only GET and SSE POST requests see the changed
        // headers; every other member delegates unchanged.
        override fun postSSE(url: String, body: ByteArray, contentType: String, headers: HeaderCollection) =
            http.postSSE(url, body, contentType, change(headers))
    }

    /**
     * Items are appended as they arrive, so a caller that passes its own list keeps those emitted
     * before the flow threw; runBlocking then rethrows that exception.
     */
    private fun <T> collect(flow: suspend () -> Flow<T>, into: MutableList<T> = mutableListOf()) =
        runBlocking { flow().collect { into += it }; into }

    @Test
    fun `V2 execution streams the answer computed from the request as legacy items`() {
        val items = collect({ client().execute(TextChangeToneTask.confident("Maybe ship it today.", "en")) })
        val text = items.filterIsInstance<TaskStreamText>().joinToString("") { it.content }
        assertEquals("Ship it today.", text)
        // Spent quota must equal the length of the streamed text, which is 14 characters for 'Ship
        // it today.'.
        assertEquals(text.length.toLong(), items.filterIsInstance<TaskStreamQuotaMetaData>().single().spent)
        val attributes = items.filterIsInstance<TaskStreamExecutionMetadata>().single().attributes
        assertEquals("llm-grazie-default-confident", attributes[Attributes.Key.Text("tag")]?.value)
    }

    @Test
    fun `V3 execution sends the tag as a header only when given and keeps unknown events`() {
        val parameters = DataHolder.build {
            // The prefix stops inside println(co, so the expected completion unt) finishes the
            // call as println(count).
            text("prefix", "val count = 1\nprintln(co")
            text("suffix", "")
        }
        val items = collect({ client().execute(CodeOneLineCompleteTask.name, TaskTag("jet-kt-default"), parameters) })
        assertEquals("unt)", items.filterIsInstance<v3.TaskStreamText>().joinToString("") { it.content })
        val metadata = items.filterIsInstance<v3.TaskStreamExecutionMetadata>().single().attributes
        assertEquals(JsonPrimitive("jet-kt-default"), metadata["tag"])
        // The second-to-last event has no known V3 type and is kept as TaskStreamUnknownData with
        // its type name, rather than failing the stream.
        assertEquals(v3.TaskStreamUnknownData("TokenUsage"), items[items.size - 2])
        assertEquals(v3.TaskStreamFinishMetadata("stop"), items.last())

        // With a null tag no tag header is sent, and the error event, whose message names the
        // default tag, is raised as ContinuousSSEException.Error.
        val untagged = assertFailsWith<ContinuousSSEException.Error> {
            collect({ client().execute(CodeOneLineCompleteTask.name, null, parameters) })
        }
        assertTrue("tag 'default'" in untagged.message!!)
    }

    @Test
    fun `an exception event ends the flow with the matching exception and a refused request fails`() {
        for ((type, exception) in listOf(
            "exception.timeout" to ContinuousSSEException.Timeout::class,
            "exception.v2.premature_end" to ContinuousSSEException.PrematureEnd::class,
        )) {
            // The added header asks the gateway to send the given exception event; the client's
            // own headers are kept.
            val failing = client(httpWith { it + HeaderCollection.of("Standin-Fail" to listOf(type)) })
            val items = mutableListOf<TaskStreamData>()
            val thrown = runCatching { collect({ failing.execute(TextChangeToneTask.youtrackPolite("Fix it.")) }, items) }
            assertEquals(exception, thrown.exceptionOrNull()!!::class)
            // One text item arrives before the exception event and still reaches the collector.
            assertEquals(listOf<TaskStreamData>(TaskStreamText("Hello! ")), items)
        }

        // Copies every header except Authorization, so the gateway sees an unauthenticated
        // request.
        val anonymous = client(httpWith { HeaderCollection(it.entries().filter { h -> h.key != "Authorization" }.associate { h -> h.key to h.value }) })
        // Both the roster call and a streaming execution must surface the refusal as IOException.
        assertFailsWith<IOException> { runBlocking { anonymous.roster() } }
        assertFailsWith<IOException> { collect({ anonymous.execute(TextChangeToneTask.youtrackOfficial("Done.")) }) }
    }

    @Test
    fun `the roster lists the served task ids`() {
        val ids = runBlocking { client().roster() }.ids
        assertTrue(TaskID(TaskName("code-one-line-complete"), TaskTag("jet-python-default")) in ids)
        assertTrue(TextChangeToneTask.youtrackPolite("").id in ids)
    }

    @Test
    fun `parse fails on an unknown V2 event type and on data that is not JSON`() {
        val serializer = TaskAPI.Stream.V2.TaskData.serializer()
        // V2 events have no fallback for unknown types, unlike the V3 stream above, so an unknown
        // type fails to decode.
        assertFailsWith<SerializationException> { ContinuousSSEEvent.parse("""{"type":"TokenUsage"}""", serializer, JSON.Default) }
        // SerializationException is itself an IllegalArgumentException, so this check accepts
        // either failure for text that is not JSON.
        assertFailsWith<IllegalArgumentException> { ContinuousSSEEvent.parse("[DONE]", serializer, JSON.Default) }
    }
}
