/*
 * Runs the common context collection strategies for Kotlin on a small project in a temporary
 * directory, with Main.kt as the current file and the caret before println. Strategies are taken
 * by their index in commonContextCollectionStrategies, files matching build are excluded, recent
 * activity comes from recent_files.txt, and settings are passed under each strategy's name. Tests
 * cover the distance strategies, line IoU, TF-IDF, recent-file snippets, full line RAG and the
 * current-file length limit.
 */
package ai.grazie.code.features.common.completion.context

import ai.grazie.code.features.common.cli.completion.context.commonContextCollectionStrategies
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUKey
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagKey
import ai.grazie.code.features.common.completion.context.scorer.TFIDFKey
import ai.grazie.code.features.common.completion.context.strategy.IntersectionOverUnionStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.PathDistanceStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.RecentFilesSnippetsStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.TFIDFStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.files.model.LanguageSet
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CommonContextStrategiesTest {
    @TempDir
    lateinit var root: File

    private val main = """
        package app
        fun main() {
            val total = compute(1, 2)
            println(total)
        }
    """.trimIndent()

    private fun write(path: String, text: String) = root.resolve(path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * notes.txt repeats Main's text but is not a Kotlin file, Deep.kt is Main with main renamed to
     * other, and build/Gen.kt matches the exclusion; the recent list also holds a comment line and
     * a blank line.
     */
    private fun project() {
        write("src/app/Main.kt", main)
        write("src/app/Helper.kt", "package app\nfun compute(a: Int, b: Int): Int {\n    return a + b\n}")
        write("src/app/notes.txt", main)
        write("src/app/util/Deep.kt", main.replace("main", "other"))
        write("src/lib/Far.kt", "package lib\nclass Far")
        write("src/lib/Recent.kt", "package lib\n\nclass A\nfun main() {\n    val total = compute(1, 2)\n\nclass B")
        write("build/Gen.kt", main)
        write("Root.kt", "object Root")
        write("activity/recent_files.txt", "# most recent first\nsrc/app/Main.kt\nsrc/lib/Recent.kt\nsrc/app/notes.txt\n\nsrc/lib/Far.kt")
    }

    /** Runs the strategy at [index] of `commonContextCollectionStrategies` on Main.kt, caret before `println`. */
    private fun collect(
        index: Int,
        configurations: Map<String, Any?> = emptyMap(),
        activity: File? = root.resolve("activity"),
    ): List<CollectedContext<File>> = runBlocking {
        val strategy = commonContextCollectionStrategies(LanguageSet.Completion.Jet.kotlin, "build".toRegex(), root, activity, configurations)[index]
        val origin = root.resolve("src/app/Main.kt")
        // the first two runs load and compile the classes, so that the 300 ms soft timeout cuts nothing, even under load
        repeat(2) { strategy.contexts(origin, 0).toList() }
        // The caret offset is the index of the indented println line.
        strategy.contexts(origin, main.indexOf("    println")).toList()
    }

    private fun List<CollectedContext<File>>.names() = map { it.path.name }

    @Test
    fun `file, directory and path distance strategies`() {
        project()
        assertEquals(emptyList(), collect(0))
        // Helper.kt is the only result; neither notes.txt in the same directory nor Deep.kt one
        // level down is returned.
        assertEquals(listOf("Helper.kt"), collect(1).names())
        val nearestFirst = collect(2)
        // Gen.kt under build never appears, and notes.txt is absent as well.
        assertEquals(listOf("Helper.kt", "Deep.kt", "Far.kt", "Recent.kt", "Root.kt"), nearestFirst.names())
        // Each path-distance context carries the whole text of its file.
        assertEquals(root.resolve("src/lib/Far.kt").readText(), nearestFirst[2].text)
    }

    @Test
    fun `IoU and TF-IDF rank the most similar files first and drop those under the threshold`() {
        project()
        // The 0.2 threshold drops Far.kt and Root.kt, which both score 0.
        val iou = collect(3, mapOf("IntersectionOverUnion" to IntersectionOverUnionStrategyConfiguration(iouThreshold = 0.2)))
        // Main has 5 distinct lines: Deep shares 4 (4/6), Helper 2 (2/7), Recent 2 (2/8); Far and Root none
        assertEquals(listOf("Deep.kt", "Helper.kt", "Recent.kt"), iou.names())
        assertEquals(listOf(4.0 / 6, 2.0 / 7, 2.0 / 8), iou.map { it.metrics.getValue(FileLinesIOUKey) })
        val tfidf = collect(4, mapOf("TFIDF" to TFIDFStrategyConfiguration(tfidfThreshold = 0.3)))
        // Helper (0.13), Far (0.07) and Root (0) fall under the threshold
        assertEquals(listOf("Deep.kt", "Recent.kt"), tfidf.names())
        // Deep.kt, which is nearly a copy of Main, outranks Recent.kt.
        assertTrue(tfidf[0].metrics.getValue(TFIDFKey) > tfidf[1].metrics.getValue(TFIDFKey))
    }

    @Test
    fun `recent files give their best window, without activity nothing`() {
        project()
        val snippets = collect(5, mapOf("RecentFilesSnippets" to RecentFilesSnippetsStrategyConfiguration(iouWindowSize = 3)))
        // Main itself and the text file are skipped; Recent's lines 4-6 hold both non-blank lines before the caret
        assertEquals(listOf("Recent.kt", "Far.kt"), snippets.names())
        assertEquals("fun main() {\n    val total = compute(1, 2)\n", snippets[0].text)
        // Far.kt is returned even though its window IoU is 0.
        assertEquals(listOf(1.0, 0.0), snippets.map { it.metrics[FixedWindowIOUKey] })
        // With no activity directory there are no recent files, so the strategy returns nothing.
        assertEquals(emptyList(), collect(5, activity = null))
    }

    @Test
    fun `full line RAG returns the two best chunks by token overlap`() {
        project()
        // Long.kt is eight val lines followed by Main's text, so its second eight-line chunk
        // equals Main exactly.
        write("src/app/Long.kt", (1..8).joinToString("\n") { "val v$it = listOf($it)" } + "\n" + main)
        val chunks = collect(6)
        // Long.kt's second 8-line chunk is Main's text; its first chunk scores low although its continuation holds Main
        assertEquals(listOf("Long.kt" to main, "Deep.kt" to main.replace("main", "other")), chunks.map { it.path.name to it.text })
        // The chunk from Long.kt outscores the near copy in Deep.kt.
        assertTrue(chunks[0].metrics.getValue(FullLineRagKey) > chunks[1].metrics.getValue(FullLineRagKey))
    }

    @Test
    fun `a current file over the length limit gives no context`() {
        project()
        // Main.kt is longer than 10 characters, so path distance returns nothing.
        assertEquals(emptyList(), collect(2, mapOf("PathDistance" to PathDistanceStrategyConfiguration(currentFileLengthLimit = 10))))
    }
}
