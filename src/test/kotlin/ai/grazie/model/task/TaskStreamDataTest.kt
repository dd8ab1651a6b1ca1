/*
 * Tests conversions between legacy task stream items, v3 items and LLM stream items, plus the
 * default execute of SuspendableTasksService. That execute takes a task name, an optional tag and
 * data, builds a TaskCall, calls the call-based execute and returns v3 items. Conversions are
 * checked both ways where both exist. Items with no counterpart are pinned to their outcome: empty
 * text, null or an exception.
 */
package ai.grazie.model.task

import ai.grazie.model.llm.data.stream.*
import ai.grazie.model.task.data.*
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.id.*
import ai.grazie.model.task.roster.TasksRoster
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.attributes.Attributes.Value
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class TaskStreamDataTest {
    @Test
    fun `legacy and v3 stream data convert one to one`() {
        // chunks is stored as JSON 3, so after conversion it is a number primitive while task
        // stays a string.
        val attributes = Attributes.build { text("task", "tone"); optJson("chunks", "3") }
        val legacy = listOf(
            TaskStreamText("a"), TaskStreamFunctionCall("f", "{}"),
            TaskStreamQuotaMetaData(10, 2), TaskStreamExecutionMetadata(attributes),
        )
        // Index 3 of the converted list is the execution metadata checked next.
        val converted = legacy.map { it.toTaskStreamDataV3() }
        assertEquals(
            v3.TaskStreamExecutionMetadata(DataHolder(mapOf("task" to JsonPrimitive("tone"), "chunks" to JsonPrimitive(3)))),
            converted[3]
        )
        // Converting back restores the original list, so these four kinds convert without loss.
        assertEquals(legacy, converted.map { it.toTaskStreamData() })
        // v3 finish metadata and unknown data have no legacy form and become empty text, not null.
        assertEquals(TaskStreamText(""), v3.TaskStreamFinishMetadata("stop").toTaskStreamData())
        assertEquals(TaskStreamText(""), v3.TaskStreamUnknownData("TokenUsage").toTaskStreamData())
    }

    @Test
    fun `llm stream data drops finish and unknown and rejects tokens`() {
        assertEquals(TaskStreamText("a"), LLMStreamText("a").toTaskStreamData())
        assertEquals(TaskStreamFunctionCall("f", "{}"), LLMStreamFunctionCall("f", "{}").toTaskStreamData())
        assertEquals(TaskStreamQuotaMetaData(1, 2), LLMStreamQuotaMetaData(1, 2).toTaskStreamData())
        // LLM finish and unknown metadata map to null.
        assertNull(LLMStreamFinishMetaData("stop").toTaskStreamData())
        assertNull(LLMStreamUnknownMetaData(null).toTaskStreamData())
        // Token usage data throws IllegalStateException instead of mapping.
        assertFailsWith<IllegalStateException> { LLMStreamTokensData(5).toTaskStreamData() }
    }

    @Test
    fun `service default execute uses the default tag and yields v3 items`() {
        val calls = mutableListOf<TaskCall>()
        // The fake service records each call, answers with the text uppercased, and adds a quota
        // item whose second value is the text length.
        val service = object : SuspendableTasksService {
            override suspend fun roster() = TasksRoster.of(emptySet())

            override suspend fun execute(call: TaskCall): Flow<TaskStreamData> {
                calls += call
                // The cast fails if the text attribute is missing or is not text.
                val text = (call.parameters.attributes[Attributes.Key.Text("text")] as Value.Text).value
                return flowOf(TaskStreamText(text.uppercase()), TaskStreamQuotaMetaData(7, text.length.toLong()))
            }
        }
        // A null tag becomes TaskTag.default, and the DataHolder built here arrives as the call's
        // attributes.
        val items = runBlocking { service.execute(TaskName("t"), null, DataHolder.build { text("text", "hi") }).toList() }
        // The legacy items come back as v3 items: "hi" gives HI and a quota of 7 with length 2.
        assertEquals(listOf(v3.TaskStreamText("HI"), v3.TaskStreamQuotaMetaData(7, 2)), items)
        assertEquals(TaskID(TaskName("t"), TaskTag.default), calls.single().id)
        // An explicit tag is passed through unchanged, and empty text still produces a call.
        runBlocking { service.execute(TaskName("t"), TaskTag("x"), DataHolder.build { text("text", "") }).toList() }
        assertEquals(TaskTag("x"), calls.last().id.tag)
    }
}
