package ai.grazie.code.features.java.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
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
    private fun endOf(s: String) = text.indexOf(s) + s.length
    private fun cuts(strategy: SplittingStrategy, end: SplittingEndStrategy = SplittingEndStrategy.All) =
        JavaSplitter().createAllCuts(text, SplittingConfiguration.File(listOf(strategy), seed = 1, endStrategy = end))

    @Test
    fun `each strategy cuts at its offsets with every end strategy and the splits join back`(@TempDir dir: Path) {
        val lineBeginning = cuts(SplittingStrategy.LineBeginning)
        assertEquals(Regex("(?m)^ *(\\S)").findAll(text).map { it.groups[1]!!.range.first }.toSet(), lineBeginning.map { it.start }.toSet())
        assertEquals(SplittingEndStrategy.entries.toSet() - SplittingEndStrategy.All, lineBeginning.map { it[SPLITTING_END_STRATEGY_KEY] }.toSet())
        val middleOfLine = cuts(SplittingStrategy.MiddleOfLine).map { it.start }.distinct()
        assertEquals(8, middleOfLine.map { text.lastIndexOf('\n', it) }.distinct().size)
        assertTrue(cuts(SplittingStrategy.MiddleOfToken).all { text[it.start - 1].isLetter() && text[it.start].isLetter() })
        assertEquals(setOf(at("int f"), at("int a"), at("return a")), cuts(SplittingStrategy.BlockBeginning).map { it.start }.toSet())

        val file = dir.resolve("A.java").apply { writeText(text) }
        val splits = JavaSplitter().splitFileText(file, SplittingConfiguration.File(listOf(SplittingStrategy.LineBeginning), seed = 2))
        assertTrue(splits.isNotEmpty() && splits.all { it.parts.prefix + it.parts.middle + it.parts.suffix == text })
    }

    @Test
    fun `block ends, random line ends and child scopes follow the braces`() {
        val root = parse2(JavaPsiParser(), text)
        assertEquals(endOf("return g.apply(a);"), findEnclosingBlockEnd(at("int a"), text, root, Random(0), false))

        // The lambda's first line ends in the lambda's scope and the `if` line in a nested block: neither is a random end.
        val randomEnds = cuts(SplittingStrategy.LineBeginning, SplittingEndStrategy.RandomLine).groupBy({ it.start }, { it.endExclusive })
        assertEquals(listOf(endOf("y * 2;")), randomEnds[at("int a")])
        assertEquals(listOf(endOf("y * 2;")), randomEnds[at("Function")])
        assertFalse(hasSameBlockAndScope(at("Function"), endOf("y ->"), root))

        assertTrue(suffixStartsInTheChildScope(CutPoint(at("if"), endOf("(a > 0) {"), SplittingStrategy.LineBeginning), text, root))
        assertFalse(suffixStartsInTheChildScope(CutPoint(at("return a"), endOf("return a;"), SplittingStrategy.LineBeginning), text, root))
    }
}
