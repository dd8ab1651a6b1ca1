/*
 * Tests the Java splitter, which cuts a source text into prefix, middle and suffix, and the
 * brace-aware helpers that decide where a middle may end. at and endOf turn snippets of the fixed
 * sample into offsets. cuts runs createAllCuts with a single strategy, seed 1 and a chosen end
 * strategy.
 */
package ai.grazie.code.features.java.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.splitFileText
import ai.grazie.code.features.java.JavaPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.random.Random

class JavaSplittingTest {
    /**
     * trimMargin strips the `|` margins, so the text starts with `class A {` at offset 0. The
     * lambda spans two lines and the if block is nested inside f.
     */
    private val text = """
        |class A {
        |    int f(int x) {
        |        int a = x + 1;
        |        Function<Integer, Integer> g = y ->
        |            y * 2;
        |        if (a > 0) {
        |            return a;
        |        }
        |        return g.apply(a);
        |    }
        |}
        |""".trimMargin()

    private fun at(s: String) = text.indexOf(s)
    /**
     * The offset just past the first occurrence of s, used as an exclusive end.
     */
    private fun endOf(s: String) = text.indexOf(s) + s.length
    private fun cuts(strategy: SplittingStrategy, end: SplittingEndStrategy = SplittingEndStrategy.All) =
        JavaSplitter().createAllCuts(text, SplittingConfiguration.File(listOf(strategy), seed = 1, endStrategy = end))

    @Test
    fun `the immediate end strategy gives an empty middle at each line's caret`(@TempDir dir: Path) {
        val file = dir.resolve("A.java").apply { writeText(text) }
        val configuration = SplittingConfiguration.File(
            listOf(SplittingStrategy.LineBeginning), splitsPerFile = -1, seed = 2, endStrategy = SplittingEndStrategy.Immediate
        )
        val splits = JavaSplitter().splitFileText(file, configuration)
        // The regex finds the first non-space character of each line; the prefix lengths must
        // equal those offsets, in order.
        assertEquals(Regex("(?m)^ *(\\S)").findAll(text).map { it.groups[1]!!.range.first }.toList(), splits.map { it.parts.prefix.length })
        assertTrue(splits.all { it.parts.middle.isEmpty() && it.parts.prefix + it.parts.suffix == text })
    }

    @Test
    fun `block ends, random line ends and child scopes follow the braces`() {
        val root = parse2(JavaPsiParser(), text)
        // From int a, the enclosing block of f ends right after `return g.apply(a);`, before f's
        // closing brace.
        assertEquals(endOf("return g.apply(a);"), findEnclosingBlockEnd(at("int a"), text, root, Random(0), false))

        // The lambda's first line ends in the lambda's scope and the `if` line in a nested block: neither is a random end.
        val randomEnds = cuts(SplittingStrategy.LineBeginning, SplittingEndStrategy.RandomLine).groupBy({ it.start }, { it.endExclusive })
        // Both the int a line and the Function line are expected to have the end of `y * 2;` as
        // their only random line end.
        assertEquals(listOf(endOf("y * 2;")), randomEnds[at("int a")])
        assertEquals(listOf(endOf("y * 2;")), randomEnds[at("Function")])
        // The end of the `y ->` line lies inside the lambda's scope, so it does not share block
        // and scope with the start of the Function line.
        assertFalse(hasSameBlockAndScope(at("Function"), endOf("y ->"), root))

        // The if line's suffix starts inside the braces that the line opens, which is a child
        // scope of the cut's start.
        assertTrue(suffixStartsInTheChildScope(CutPoint(at("if"), endOf("(a > 0) {"), SplittingStrategy.LineBeginning), text, root))
        assertFalse(suffixStartsInTheChildScope(CutPoint(at("return a"), endOf("return a;"), SplittingStrategy.LineBeginning), text, root))
    }
}
