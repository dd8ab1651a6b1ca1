/*
 * Widens a cut point whose end strategy is Block so that it ends at the end of a later sibling
 * block's body. The processor climbs from ctx to the nearest ancestor whose text differs from it.
 * For each rule child of that ancestor, it takes the child's last child as the body and collects
 * body end indexes that lie past the current end. It returns a new cut point with one of those
 * ends, chosen at random, tagged with the IncludeSimilarFollowingBlocks id. If nothing qualifies,
 * it returns the input unchanged.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext

object ExpandingByIncludingSimilarFollowingBlocksProcessor : LegacyCutPointProcessor {
    override fun process(
        cutPoint: CutPoint, ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean
    ): CutPoint {
        // Only cut points that end at a block are widened; all others pass through as they are.
        if (cutPoint[SPLITTING_END_STRATEGY_KEY] != SplittingEndStrategy.Block)
            return cutPoint

        val ends = mutableListOf<Int>()
        var parentCtx = ctx.parent as? ParserRuleContext ?: return cutPoint
        // The loop skips ancestors whose text is identical to ctx, so the children examined belong
        // to the first enclosing rule that also covers neighbouring code.
        while (parentCtx.text == ctx.text) {
            parentCtx = parentCtx.parent as? ParserRuleContext ?: return cutPoint
        }

        for (child in parentCtx.children) {
            if (child !is ParserRuleContext)
                continue

            // Get last child
            // e.g. for classdef context
            //   classdef: 'class' test? '(' arglist? ')' ':' suite
            //   suite: simple_stmt | NEWLINE INDENT stmt+ DEDENT
            // `suite` is the last child of classdef context
            val lastChild = child.children.lastOrNull() ?: continue
            if (lastChild !is ParserRuleContext)
                continue

            val endIndex = getBodyEndIndex(lastChild, tokenStream, fastForwardNewlines) ?: continue
            // Only bodies that end after the current end count, so any result is longer than the
            // input.
            if (endIndex > cutPoint.endExclusive)
                ends.add(endIndex)
        }

        if (ends.isEmpty())
            return cutPoint

        // Picks uniformly among the candidate ends, using Kotlin's default generator rather than a
        // seeded one.
        val end = ends.random()
        return CutPoint(cutPoint.start, end, cutPoint.type, SplitProcessingStrategy.IncludeSimilarFollowingBlocks.id)
    }
}
