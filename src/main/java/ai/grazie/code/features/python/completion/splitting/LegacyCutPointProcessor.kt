/*
 * Contract for deprecated processors: each takes a cut point with its parse context and token
 * stream and returns the same or a replacement cut point.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext

@Deprecated("Use SplitProcessor instead")
interface LegacyCutPointProcessor {
    fun process(
        cutPoint: CutPoint, ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean = true
    ): CutPoint
}
