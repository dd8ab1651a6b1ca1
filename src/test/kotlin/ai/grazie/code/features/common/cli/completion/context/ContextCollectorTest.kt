/*
 * Tests ContextCollector with a strategy that emits fixed contexts and records where it was asked.
 * Each run writes one Python split, collects into an out directory that does not yet exist, and
 * returns the context paths of the single output line with their optional scores.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.files.model.Language
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.assertEquals

class ContextCollectorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Metric key whose name becomes the score field that collect reads back.
     */
    private object Score : MetricKey {
        override val name = "score"
    }

    /** Emits fixed contexts and records where it was asked. */
    private class Fixed(private val contexts: List<CollectedContext<File>>) : LegacyContextCollectionStrategy<File> {
        override val name = "Fixed"
        override val description = "fixed contexts"
        val calls = mutableListOf<Pair<File, Int>>()

        override suspend fun FlowCollector<CollectedContext<File>>.emitContexts(path: File, offset: Int) {
            calls += path to offset
            contexts.forEach { emit(it) }
        }
    }

    /**
     * A null score gives an empty metric map, so the written context has no score field.
     */
    private fun context(path: File, text: String, score: Double? = null) =
        CollectedContext(path, text, "FullFile", score?.let { mapOf<MetricKey, Double>(Score to it) }.orEmpty())

    private fun collect(strategy: Fixed, sort: Boolean, lengthLimit: Int, filesLimit: Int): List<Pair<String, Double?>> {
        val splits = dir.resolve("splits.jsonl").apply {
            writeText("""{"path": "src/a.py", "prefix": "x = 1\n", "middle": "y", "suffix": ""}""" + "\n")
        }
        val output = dir.resolve("out/contexts.jsonl")
        // Limits of -1 let every context through, as the first test shows.
        ContextCollector(Language.python, strategy).collectContexts(dir, splits, output, sort, lengthLimit, filesLimit)
        val line = Json.parseToJsonElement(output.readLines().single()).jsonObject
        assertEquals("src/a.py", line.getValue("path").jsonPrimitive.content)
        return line.getValue("contexts").jsonArray.map { it.jsonObject }.map {
            it.getValue("path").jsonPrimitive.content to it["score"]?.jsonPrimitive?.content?.toDouble()
        }
    }

    @Test
    fun `asks at the end of the prefix and writes paths relative to the input, else absolute`() {
        val outside = File("/elsewhere/b.py")
        val strategy = Fixed(listOf(context(dir.resolve("src/b.py").toFile(), "b", 0.5), context(outside, "c")))
        // A path under the input directory is written relative to it; a path outside it stays
        // absolute.
        assertEquals(listOf("src/b.py" to 0.5, outside.absolutePath to null), collect(strategy, false, -1, -1))
        // The strategy is asked once, at the split's file under the input, with offset 6, which is
        // the length of the prefix x = 1 plus its line break.
        assertEquals(listOf(dir.resolve("src/a.py").toFile() to 6), strategy.calls)
    }

    @Test
    fun `sorts by score with unscored last, then caps the count and the total length`() {
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { dir.resolve("$it.py").toFile() }
        val strategy = Fixed(listOf(context(a, "aaaa"), context(b, "bb", 0.1), context(c, "cc", 0.9), context(d, "dddd", 0.5)))
        // Scores 0.9, 0.5 and 0.1 come first in falling order, followed by the unscored a.
        assertEquals(listOf("c.py", "d.py", "b.py", "a.py"), collect(strategy, true, -1, -1).map { it.first })
        // Unsorted, a file cap of 2 keeps the first two contexts in emission order.
        assertEquals(listOf("a.py", "b.py"), collect(strategy, false, -1, 2).map { it.first })
        // Sorted, c and d total 6 characters; adding b would make 8, which is over the limit of 7.
        assertEquals(listOf("c.py", "d.py"), collect(strategy, true, 7, 10).map { it.first })
    }
}
