/*
 * Tests the shared splitting steps through a TextSplitter whose cut points are fixed by the
 * caller, over a small Python function written to a.py. It covers dropping blank middles, emptied
 * and hanging middles, the all-cut-points switch, the choice of files to split and the writing of
 * splits with the engine version.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.assertCodeEngineVersionIsSpecified
import ai.grazie.code.files.model.Language
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SplittingCoreTest {
    @TempDir
    lateinit var dir: Path

    // "x = 1\n    return x" spans 13..31; 31..34 holds only line breaks
    private val text = "def f():\n    x = 1\n    return x\n\n\n"

    /**
     * Every run asks for one split per file, and the seed makes the random choices repeatable.
     */
    private fun split(cuts: List<Pair<Int, Int>>, empty: Double = 0.0, hanging: Double = 0.0, seed: Int = 5): List<Split> {
        val splitter = object : TextSplitter {
            override fun createAllCuts(text: String, configuration: SplittingConfiguration.File) =
                cuts.map { CutPoint(it.first, it.second, SplittingStrategy.LineBeginning) }
        }
        val file = dir.resolve("a.py").apply { writeText(text) }
        val configuration = SplittingConfiguration.File(
            listOf(SplittingStrategy.LineBeginning), splitsPerFile = 1, seed = seed,
            emptyMiddleProbability = empty, hangingMiddleProbability = hanging,
        )
        return splitter.splitFileText(file, configuration)
    }

    @Test
    fun `blank middles are dropped, kept middles may be emptied or left hanging`() {
        // Only the 13..31 cut survives, so it gives the one split.
        assertEquals(listOf("x = 1\n    return x"), split(listOf(31 to 34, 13 to 31)).map { it.parts.middle })
        // With an empty probability of 1, the middle is emptied at offset 13 and everything after
        // that offset becomes the suffix.
        assertEquals(Split.Parts(text.take(13), "", text.drop(13)), split(listOf(13 to 31), empty = 1.0).single().parts)
        for (seed in 1..5) {
            val parts = split(listOf(13 to 31), hanging = 1.0, seed = seed).single().parts
            // A hanging middle moves text between the middle and the suffix but never loses any.
            assertEquals(text, parts.prefix + parts.middle + parts.suffix)
            // the end falls after the first character of the last line and before its last one
            assertTrue(parts.prefix.length + parts.middle.length in 24..30, parts.middle)
        }
    }

    @Test
    fun `all cut points keeps every distinct cut, sorted`() {
        // Turns on a shared switch that the finally block turns off again, so later tests keep the
        // default.
        cutPoints(true)
        try {
            // The duplicate 13..31 appears only once, the cuts are ordered by start, and both
            // remain even though one split per file was asked for.
            assertEquals(listOf(9, 13), split(listOf(13 to 31, 9 to 18, 13 to 31)).map { it.parts.prefix.length })
        } finally {
            cutPoints(false)
        }
    }

    @Test
    fun `files for splitting are the language's own, seeded and limited`() {
        dir.resolve("sub").createDirectories()
        listOf("a.py", "b.py", "c.py", "sub/d.py", "e.kt", "f.txt").forEach { dir.resolve(it).writeText("x = 1\n") }
        fun select(limit: Int, seed: Int) =
            selectFilesForSplitting(dir, Language.python, limit, Random(seed)).map { dir.relativize(it).toString() }.toList()

        // Only .py files count, including one in a subdirectory; a limit above that count returns
        // all four.
        assertEquals(listOf("a.py", "b.py", "c.py", "sub/d.py"), select(10, 1).sorted())
        assertEquals(select(3, 7), select(3, 7))
        assertEquals(3, select(3, 7).size)
        // A limit of -1 selects no files.
        assertEquals(emptyList(), select(-1, 7))
    }

    @Test
    fun `written splits carry the engine version, which must be specified`() {
        val output = dir.resolve("out/splits.jsonl")
        writeSplits(dir, output, split(listOf(13 to 31)).asSequence(), Language.python)
        assertTrue("\"ce-version\":\"$CODE_ENGINE_VERSION\"" in output.readText())
        assertCodeEngineVersionIsSpecified(SplittingCoreTest::class.java)
        // The check passes for this test class but throws IllegalStateException for the String
        // class.
        assertThrows<IllegalStateException> { assertCodeEngineVersionIsSpecified(String::class.java) }
    }
}
