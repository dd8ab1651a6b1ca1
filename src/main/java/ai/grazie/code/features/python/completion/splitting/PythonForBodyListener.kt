/*
 * Produces a ForBody cut for each `for` statement entered during a parse-tree walk by handing the
 * node to the shared `cutBody` helper. Results pile up in `cutPoints` over the whole walk.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonForBodyListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterFor_stmt(ctx: PythonParser.For_stmtContext?) {
        // Each nested loop fires its own enter call, so inner and outer loops each get a separate
        // cut attempt; a null ctx is passed on unchanged.
        cutBody(ctx, tokenStream, cutPoints, PythonGrammarBasedSplitter.Strategy.ForBody, fastForwardNewlines, cutPointProcessing)
    }
}
