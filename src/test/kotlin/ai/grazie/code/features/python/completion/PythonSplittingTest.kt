/*
 * Tests the grammar-based Python splitter, which cuts a source into prefix, middle and suffix
 * around ranges picked by splitting strategies. It also covers the shared helpers that write, read
 * and post-process splits. Cuts are compared as start and exclusive end offsets, taken from
 * snippets of one fixed text, so each expectation reads as the snippet where a middle begins and
 * the snippet where it ends. Seeds, per-file caps, private-data markers and split processors are
 * each checked on their own.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.processSplits
import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.cli.completion.splitting.splitFileText
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.python.completion.splitting.PythonGrammarBasedSplitter
import ai.grazie.code.features.python.completion.splitting.PythonGrammarBasedSplitter.Strategy
import ai.grazie.code.features.python.completion.splitting.pythonSplitProcessingStrategies
import ai.grazie.code.files.model.Language
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PythonSplittingTest {
    @TempDir
    lateinit var dir: Path

    // The emoji (two UTF-16 chars) checks that offsets stay String indices after it.
    private val text = """
        |import os  # 🐍
        |
        |
        |class Point:
        |    def __init__(self, x):
        |        self.x = x
        |
        |    def norm(self):
        |        if self.x > 0:
        |            return self.x
        |        else:
        |            return -self.x
        |
        |
        |def main():
        |    print(Point(3).norm())
        |""".trimMargin()

    /**
     * indexOf returns -1 for an absent snippet, so a mistyped snippet shows up as a wrong offset,
     * not an exception; after adds the snippet length to give the exclusive end.
     */
    private fun at(snippet: String) = text.indexOf(snippet)
    private fun after(snippet: String) = text.indexOf(snippet) + snippet.length

    /**
     * Both middle probabilities are fixed at 0.0, so only the strategies, seed, cap, fast-forward
     * flag, end strategy and markers vary between cases.
     */
    private fun configuration(
        vararg strategies: SplittingStrategy, seed: Int = 0, splitsPerFile: Int = -1, ffn: Boolean = false,
        endStrategy: SplittingEndStrategy = SplittingEndStrategy.All, markers: Set<String> = SplittingConfiguration.PRIVATE_DATA_MARKERS,
    ) = SplittingConfiguration.File(
        strategies.toList(), splitsPerFile, seed, ffn, emptyMiddleProbability = 0.0, hangingMiddleProbability = 0.0,
        endStrategy = endStrategy, privateDataMarkers = markers,
    )

    /**
     * Lists every candidate cut for one strategy as (start, endExclusive) pairs, without sampling
     * or a per-file cap.
     */
    private fun cuts(strategy: SplittingStrategy, ffn: Boolean = false, endStrategy: SplittingEndStrategy = SplittingEndStrategy.All) =
        PythonGrammarBasedSplitter().createAllCuts(text, configuration(strategy, ffn = ffn, endStrategy = endStrategy))
            .map { it.start to it.endExclusive }

    /**
     * Writes the content as point.py and returns the path, which callers pass to splitFileText.
     */
    private fun file(content: String = text) = dir.resolve("point.py").apply { writeText(content) }

    @Test
    fun `each strategy cuts at its offsets and the splits survive writing and reading`() {
        val bodyEnd = after("return -self.x")
        val mainEnd = after("print(Point(3).norm())")
        // Function bodies run from the first statement after the def line to the end of the last
        // statement, with no trailing newline; __init__ yields no cut here.
        val functionBodies = listOf(at("if self.x") to bodyEnd, at("print(") to mainEnd)
        // Each branch of the if/else is its own cut, and both end at bodyEnd, so the if branch's
        // middle runs through the else branch as well.
        val ifBodies = listOf(at("return self.x") to bodyEnd, at("return -self.x") to bodyEnd)
        val classBody = listOf(at("def norm") to bodyEnd)
        assertEquals(functionBodies, cuts(Strategy.FunctionBody))
        // FunctionName cuts start at the function's name and end where its body ends; again
        // __init__ is not among them.
        assertEquals(listOf(at("norm") to bodyEnd, at("main") to mainEnd), cuts(Strategy.FunctionName))
        assertEquals(classBody, cuts(Strategy.ClassBody))
        assertEquals(ifBodies, cuts(Strategy.IfBody))
        // BlockBeginning is the union of the grammar strategies, in the order function bodies,
        // class body, if bodies.
        assertEquals(functionBodies + classBody + ifBodies, cuts(SplittingStrategy.BlockBeginning))
        // With CurrentLine ends, LineBeginning gives one cut per non-blank line, in order, each
        // exactly that line without its indentation.
        assertEquals(
            text.lines().map { it.trim() }.filter { it.isNotEmpty() },
            cuts(SplittingStrategy.LineBeginning, endStrategy = SplittingEndStrategy.CurrentLine).map { (s, e) -> text.substring(s, e) },
        )
        // fast-forwarding takes the body end through the following line breaks
        assertEquals(at("def main"), cuts(Strategy.FunctionBody, ffn = true).first().second)

        val file = file()
        // Two function bodies plus two if bodies give the four splits asserted next.
        val splits = PythonGrammarBasedSplitter().splitFileText(file, configuration(Strategy.FunctionBody, Strategy.IfBody))
        assertEquals(4, splits.size)
        // Every split's parts concatenate back to the whole text, so no character is lost or
        // repeated at a boundary.
        splits.forEach { assertEquals(text, it.parts.prefix + it.parts.middle + it.parts.suffix) }
        val output = dir.resolve("out/splits.jsonl")
        // Splits are written and read back with the same root dir; equality after the round trip
        // covers path, strategy and all three parts.
        writeSplits(dir, output, splits.asSequence(), Language.python)
        assertEquals(splits, readSplits(dir, output))
    }

    @Test
    fun `a nested block's random-line cut may end at a line of its parent block`() {
        // The if block's body is y = 1; the expected middle starts there and ends after z = 2, a
        // line of the enclosing function, so a random-line end is not limited to the nested block.
        val nested = "def f(x):\n    if x:\n        y = 1\n    z = 2\n    return z\n"
        val cuts = PythonGrammarBasedSplitter()
            .createAllCuts(nested, configuration(SplittingStrategy.LineBeginning, endStrategy = SplittingEndStrategy.RandomLine))
            .map { nested.substring(it.start, it.endExclusive) }
        // The cut list is passed as the failure message so the produced middles are shown when the
        // expected one is absent.
        assertTrue("y = 1\n    z = 2" in cuts, cuts.toString())
    }

    @Test
    fun `splits are seeded, capped per file and drop private data`() {
        val file = file()
        // Each call reads and splits the file again, so equal results for equal seeds show the
        // choice depends only on the seed and configuration.
        fun split(seed: Int, cap: Int) = PythonGrammarBasedSplitter().splitFileText(
            file, configuration(SplittingStrategy.MiddleOfLine, SplittingStrategy.LineBeginning, seed = seed, splitsPerFile = cap),
        )
        assertEquals(split(11, 3), split(11, 3))
        assertEquals(3, split(11, 3).size)
        // With splitsPerFile -1 every middle still has non-whitespace content, so no blank line
        // becomes a middle.
        assertTrue(split(11, -1).all { it.parts.middle.isNotBlank() })

        // Appends a function whose only body line holds the <EMAIL> marker, giving the file three
        // function bodies.
        val mail = file(text + "\n\ndef mail():\n    return \"<EMAIL>\"\n")
        fun middles(markers: Set<String>) = PythonGrammarBasedSplitter()
            .splitFileText(mail, configuration(Strategy.FunctionBody, markers = markers)).map { it.parts.middle }
        // With no markers all three function bodies become splits.
        assertEquals(3, middles(emptySet()).size)
        assertTrue(middles(SplittingConfiguration.PRIVATE_DATA_MARKERS).none { "<EMAIL>" in it })
        // The default markers drop only the split whose middle holds the marker, leaving two.
        assertEquals(2, middles(SplittingConfiguration.PRIVATE_DATA_MARKERS).size)
    }

    @Test
    fun `split processors change the split and record their strategy`() {
        // The middle uses sys but neither os nor re, while the suffix uses os and re, so each
        // processor has something to remove.
        val split = Split(
            dir.resolve("a.py"), "LineBeginning",
            Split.Parts("import os\nimport sys\nimport re\n\n", "print(sys.argv)", "\nos.getcwd()\nre.compile('x')\n"),
        )
        val processors = pythonSplitProcessingStrategies()
        // A fraction of 1.0 processes the split; single() also asserts that processing neither
        // drops nor duplicates it.
        fun process(strategy: SplitProcessingStrategy, fraction: Double = 1.0) =
            processSplits(sequenceOf(split), strategy, processors.getValue(strategy), fraction).single()

        val dropped = process(SplitProcessingStrategy.DropMiddleOnlyImports)
        // Only import sys, the one import used by the middle alone, is removed from the prefix;
        // middle and suffix are untouched.
        assertEquals(split.parts.copy(prefix = "import os\nimport re\n\n"), dropped.parts)
        assertEquals("DropMiddleOnlyImports", dropped.postprocessing)

        val noSuffix = process(SplitProcessingStrategy.DropSuffix)
        // Dropping the suffix leaves only import sys and the blank line in the prefix, because os
        // and re were used only in the suffix.
        assertEquals("import sys\n\n", noSuffix.parts.prefix)
        // The suffix may keep one newline or become empty.
        assertTrue(noSuffix.parts.suffix in setOf("\n", ""))
        assertEquals("DropSuffix", noSuffix.postprocessing)

        // With fraction 0.0 the split is not processed and comes back equal to the input.
        assertEquals(split, process(SplitProcessingStrategy.DropSuffix, fraction = 0.0))
    }
}
