/*
 * Tests the Kotlin splitter's cut points for each splitting strategy and the brace-aware helpers
 * that decide where a cut's middle ends, all on one fixed sample text. at and endOf turn snippets
 * into offsets. cuts runs createAllCuts with a single strategy, seed 1 and an end strategy that
 * defaults to All. The splitFileText check writes the text to a file and requires every split to
 * join back into it.
 */
package ai.grazie.code.features.kotlin.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.splitFileText
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.random.Random

class KotlinSplittingTest {
    /**
     * After trimMargin the text has twelve lines: a block-bodied f holding a lambda and an if
     * block, and an expression-bodied g whose body sits on the next line.
     */
    private val text = """
        |class A {
        |    fun f(x: Int): Int {
        |        val a = x + 1
        |        val b = listOf(a).sumOf { y -> y * 2 }
        |        if (a > b) {
        |            return a
        |        }
        |        return b
        |    }
        |    fun g() =
        |        1
        |}
        |""".trimMargin()

    private fun at(s: String) = text.indexOf(s)
    private fun endOf(s: String) = text.indexOf(s) + s.length
    private fun cuts(strategy: SplittingStrategy, end: SplittingEndStrategy = SplittingEndStrategy.All) =
        KotlinSplitter().createAllCuts(text, SplittingConfiguration.File(listOf(strategy), seed = 1, endStrategy = end))

    @Test
    fun `each strategy cuts at its offsets with every end strategy and the splits join back`(@TempDir dir: Path) {
        val lineBeginning = cuts(SplittingStrategy.LineBeginning)
        // LineBeginning starts a cut at the first non-space character of every line.
        assertEquals(Regex("(?m)^ *(\\S)").findAll(text).map { it.groups[1]!!.range.first }.toSet(), lineBeginning.map { it.start }.toSet())
        // With end strategy All, each cut is tagged with one concrete end strategy, and every
        // strategy except All itself occurs.
        assertEquals(SplittingEndStrategy.entries.toSet() - SplittingEndStrategy.All, lineBeginning.map { it[SPLITTING_END_STRATEGY_KEY] }.toSet())

        // One leaf boundary inside each line holding two tokens or more.
        val middleOfLine = cuts(SplittingStrategy.MiddleOfLine).map { it.start }.distinct()
        // Counting distinct line starts: the lines for class A, fun f, val a, val b, if, return a,
        // return b and fun g each hold two tokens or more, giving 8.
        assertEquals(8, middleOfLine.map { text.lastIndexOf('\n', it) }.distinct().size)
        // Each such cut has non-blank text before it on its line and never falls between two
        // letters.
        assertTrue(middleOfLine.all { text.substring(text.lastIndexOf('\n', it) + 1, it).isNotBlank() && !(text[it - 1].isLetter() && text[it].isLetter()) })
        // MiddleOfToken cuts always fall between two letters.
        assertTrue(cuts(SplittingStrategy.MiddleOfToken).all { text[it.start - 1].isLetter() && text[it.start].isLetter() })
        // The block starts are f in the class, val a in f, y * 2 in the lambda and return a in the
        // if; g has no braced body, so it adds none.
        assertEquals(setOf(at("fun f"), at("val a"), at("y * 2"), at("return a")), cuts(SplittingStrategy.BlockBeginning).map { it.start }.toSet())

        val file = dir.resolve("A.kt").apply { writeText(text) }
        val splits = KotlinSplitter().splitFileText(file, SplittingConfiguration.File(listOf(SplittingStrategy.MiddleOfToken), seed = 2))
        assertTrue(splits.isNotEmpty() && splits.all { it.parts.prefix + it.parts.middle + it.parts.suffix == text })
        // The Unknown strategy is rejected with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { cuts(SplittingStrategy.Unknown) }
    }

    @Test
    fun `block ends, random line ends and child scopes follow the braces`() {
        val root = parse2(KotlinPsiParser(), text)
        // From val a, f's block ends right after return b, before its closing brace.
        assertEquals(endOf("return b"), findEnclosingBlockEnd(at("val a"), text, root, Random(0), false))
        // With the last argument true, the end is one past return a, taking the newline that
        // follows it.
        assertEquals(endOf("return a") + 1, findEnclosingBlockEnd(at("return a"), text, root, Random(0), true))
        // Top-level code has no enclosing block, so no end is found.
        assertNull(findEnclosingBlockEnd(0, "val x = 1\n", parse2(KotlinPsiParser(), "val x = 1\n"), Random(0), false))

        // The `if` line ends inside the nested block, which interrupts the run of following lines.
        val randomEnds = cuts(SplittingStrategy.LineBeginning, SplittingEndStrategy.RandomLine).filter { it.start == at("val a") }
        // From val a, the one random line end is the end of the val b line.
        assertEquals(listOf(endOf("y * 2 }")), randomEnds.map { it.endExclusive })
        assertTrue(hasSameBlockAndScope(at("val a"), endOf("y * 2 }"), root))
        // The end of the `fun g() =` header line does not share block and scope with the start of
        // g, since the body continues on the next line.
        assertFalse(hasSameBlockAndScope(at("fun g"), endOf("fun g() ="), root))

        // The suffix after `(a > b) {` starts inside the if block, a child scope of the cut's
        // start.
        assertTrue(suffixStartsInTheChildScope(CutPoint(at("val b"), endOf("(a > b) {"), SplittingStrategy.LineBeginning), text, root))
        // A cut from val a to val b stays in f's block, so its suffix does not start in a child
        // scope.
        assertFalse(suffixStartsInTheChildScope(CutPoint(at("val a"), at("val b"), SplittingStrategy.LineBeginning), text, root))
    }
}
