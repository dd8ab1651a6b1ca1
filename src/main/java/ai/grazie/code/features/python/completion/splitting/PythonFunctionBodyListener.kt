/*
 * Produces a FunctionBody cut for each function definition entered during a parse-tree walk,
 * except those for which `isInit` holds, by delegating to the shared `cutBody` helper. Cut points
 * pile up in `cutPoints`.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonFunctionBodyListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        if (ctx == null) {
            return
        }
        // No FunctionBody cut is made for functions that `isInit` accepts.
        if (isInit(ctx)) {
            return
        }
        // Methods and nested functions each trigger their own enter call, so one file can yield
        // overlapping cuts.
        cutBody(ctx, tokenStream, cutPoints, PythonGrammarBasedSplitter.Strategy.FunctionBody, fastForwardNewlines, cutPointProcessing)
    }
}
