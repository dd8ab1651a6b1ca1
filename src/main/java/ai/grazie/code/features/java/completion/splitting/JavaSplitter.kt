package ai.grazie.code.features.java.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.common.cli.completion.splitting.syntaxTreeCutOffsets
import ai.grazie.code.features.java.JavaPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import kotlin.random.Random

/**
 * Splits Java source: parses it once and runs one sub-splitter per requested strategy over every node.
 * Strategies other than block beginning, line beginning, middle of line and middle of token are rejected with
 * IllegalArgumentException.
 */
class JavaSplitter : TextSplitter {
    override fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> {
        val root = parse2(JavaPsiParser(), text)
        val subSplitters = configuration.strategies.map {
            JavaStrategySubSplitter(root, it, text, configuration.random, configuration.fastForwardNewlines, configuration.endStrategy)
        }
        return root.descendants().flatMap { node -> subSplitters.flatMap { it.processNode(node) } }.toList()
    }
}

/**
 * Cuts at the offsets [strategy] picks in a node, each with every end the end strategy allows.
 */
internal class JavaStrategySubSplitter(
    private val root: SyntaxNode,
    private val strategy: SplittingStrategy,
    text: String,
    random: Random,
    fastForwardNewlines: Boolean,
    endStrategy: SplittingEndStrategy,
) : JavaSubSplitter(text, random, fastForwardNewlines, endStrategy) {
    override fun processNode(node: SyntaxNode): List<CutPoint> =
        syntaxTreeCutOffsets(strategy, node, root, text, random).flatMap { allAvailableCuts(root, strategy, it).toList() }
}
