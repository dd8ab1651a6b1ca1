package ai.grazie.code.features.kotlin.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.common.cli.completion.splitting.syntaxTreeCutOffsets
import ai.grazie.code.features.common.cli.completion.splitting.syntaxTreeCuts
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KotlinPsiParser

/**
 * Splits Kotlin source: parses it once and runs one sub-splitter per requested strategy over every node, cutting at the
 * offsets the strategy picks in the node, each with every end the end strategy allows. Strategies other than block
 * beginning, line beginning, middle of line and middle of token are rejected with IllegalArgumentException.
 */
class KotlinSplitter : TextSplitter {
    override fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> {
        // Parsed once; every strategy's sub-splitter reads this same root and text.
        val root = parse2(KotlinPsiParser(), text)
        return syntaxTreeCuts(root, configuration) { strategy ->
            object : KotlinSubSplitter(text, configuration.random, configuration.fastForwardNewlines, configuration.endStrategy) {
                // Each offset the strategy picks in the node becomes every cut the end strategy
                // allows at that offset, flattened into one list.
                override fun processNode(node: SyntaxNode): List<CutPoint> =
                    syntaxTreeCutOffsets(strategy, node, root, text, random).flatMap { allAvailableCuts(root, strategy, it).toList() }
            }::processNode
        }
    }
}
