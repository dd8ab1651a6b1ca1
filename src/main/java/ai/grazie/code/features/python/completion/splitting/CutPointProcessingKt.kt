@file:JvmName("CutPointProcessingKt")

package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext

/**
 * Builds a cut point and passes it through the random post-processing, so the result may end later
 * than end.
 */
fun createCutPoint(
    start: Int,
    end: Int,
    strategy: SplittingStrategy,
    ctx: ParserRuleContext,
    tokenStream: CommonTokenStream,
    cutPointProcessing: CutPointProcessing,
    fastForwardNewlines: Boolean = true,
    endStrategy: SplittingEndStrategy? = null,
): CutPoint {
    val cutPoint = CutPoint(start, end, strategy)
    // The end strategy is only recorded when given; processors that check it skip cut points
    // without it.
    if (endStrategy != null)
        cutPoint.put(SPLITTING_END_STRATEGY_KEY, endStrategy)
    return cutPointProcessing.processCutPoint(cutPoint, ctx, tokenStream, fastForwardNewlines)
}
