/*
 * Tests task-call builders. Each must produce the expected task name and tag, send exactly the
 * expected JSON parameters, and come back equal after encoding and decoding through TaskCall's
 * serializer. Deprecation warnings are suppressed file-wide, and the last test checks that the
 * deprecated Params classes give the same attributes as the builders.
 */
@file:Suppress("DEPRECATION")

package ai.grazie.model.task

import ai.grazie.model.jet.Context
import ai.grazie.model.task.annotation.ExperimentalTask
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.id.*
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask.Jet.ParametersAttributesExt.context
import ai.grazie.model.task.library.text.TextChangeToneTask
import ai.grazie.model.task.library.v2.text.youtrack.*
import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TaskCallsTest {
    private val context = Context(listOf(Context.File("src/A.kt", "fun area() = 1")))
    /**
     * The expected wire form of context, spliced into the parameter JSON below.
     */
    private val contextJson = """{"files":[{"path":"src/A.kt","content":"fun area() = 1"}]}"""

    /** Checks name, tag and wire parameters, and that the call survives a JSON round trip. */
    private fun check(call: TaskCall, name: String, tag: String, parameters: String) {
        assertEquals(TaskID(TaskName(name), TaskTag(tag)), call.id)
        // The cast requires the call to encode as a JSON object, from which the parameters field
        // is read.
        val encoded = JSON.Default.json.encodeToJsonElement(TaskCall.serializer(), call) as JsonObject
        // Parsed JSON elements are compared as maps, so key order and whitespace do not matter,
        // but an extra or missing key fails.
        assertEquals(Json.parseToJsonElement(parameters), encoded["parameters"])
        // String encoding followed by parsing must give an equal call.
        assertEquals(call, JSON.Default.parse(TaskCall.serializer(), JSON.Default.string(TaskCall.serializer(), call)))
    }

    @OptIn(ExperimentalTask::class)
    @Test
    fun `completion builders send the given parameters and always provideGenerationDetails`() {
        val task = CodeOneLineCompleteTask
        // Every argument given is sent, and provideGenerationDetails appears as false because no
        // metadata flag was passed.
        check(
            task.all("val x = ", "\n", "src/B.kt", context, useControl = true, generateIndents = false),
            "code-one-line-complete", "jet-all-default",
            """{"prefix":"val x = ","suffix":"\n","filepath":"src/B.kt","context":$contextJson,"useControl":true,
                "provideGenerationDetails":false,"generateIndents":false}"""
        )
        // With only prefix and suffix, just those two keys and provideGenerationDetails are sent;
        // the omitted arguments are absent rather than null.
        check(task.kotlin("a", "b"), "code-one-line-complete", "jet-kt-default", """{"prefix":"a","suffix":"b","provideGenerationDetails":false}""")
        // provideMetadata = true is sent on the wire as provideGenerationDetails: true.
        check(task.python("a", "b", provideMetadata = true), "code-one-line-complete", "jet-python-default",
            """{"prefix":"a","suffix":"b","provideGenerationDetails":true}""")
    }

    @Test
    fun `tone and youtrack builders`() {
        // friendly picks the llm-grazie-default-friendly tag and sends the text and lang.
        check(TextChangeToneTask.friendly("hi there", "en"), "text-change-tone", "llm-grazie-default-friendly",
            """{"text":"hi there","lang":"en"}""")
        check(TextChangeToneTask.youtrackPolite("fix it"), "text-change-tone", "llm-youtrack-polite", """{"text":"fix it"}""")

        // Positional Field arguments map to name, description, isMulti, canBeEmpty, currentValues
        // and availableValues, as the expected JSON shows.
        val field = Field("Type", "Issue type", false, true, emptyArray(), arrayOf(Field.Value("Bug", "A defect")))
        check(
            SuggestFieldsForTicket.default(arrayOf(field), Ticket("Crash", "App crashes")),
            "youtrack-suggest-fields-for-ticket", "default",
            """{"fields":[{"name":"Type","description":"Issue type","isMulti":false,"canBeEmpty":true,"currentValues":[],
                "availableValues":[{"name":"Bug","description":"A defect"}]}],"ticket":{"summary":"Crash","description":"App crashes"}}"""
        )
    }

    @Test
    fun `deprecated Params give the builders' attributes and carry the context`() {
        val params = CodeOneLineCompleteTask.Jet.Params("p", "s", "src/B.kt", context, provideMeta = true)
        val call = CodeOneLineCompleteTask.all("p", "s", "src/B.kt", context)
        // Params holds only these four keys in this order; provideMeta = true adds no attribute.
        assertEquals(listOf("prefix", "suffix", "filepath", "context"), params.attributes.keys.map { it.fqdn })
        // Every key Params holds has the same value in the builder's call parameters.
        params.attributes.keys.forEach { assertEquals(call.parameters.attributes[it], params.attributes[it]) }
        assertEquals(context, params.context())
        assertEquals(context, call.parameters.context())
        // Without a context argument, context() reads null.
        assertNull(CodeOneLineCompleteTask.Jet.Params("p", "s").context())

        // The tone Params classes give exactly the attributes of their builders.
        assertEquals(TextChangeToneTask.friendly("t", "en").parameters.attributes, TextChangeToneTask.LLM.Grazie.Params("t", "en").attributes)
        assertEquals(TextChangeToneTask.youtrackPolite("t").parameters.attributes, TextChangeToneTask.LLM.Youtrack.Params("t").attributes)
    }
}
