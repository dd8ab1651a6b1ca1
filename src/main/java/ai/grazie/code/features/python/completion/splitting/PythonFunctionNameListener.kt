/*
 * For each function definition entered during a parse-tree walk, except those `isInit` flags,
 * records a FunctionName cut point. The cut starts at the function's name token and ends where
 * `getBodyEndIndex` puts the end of its body, so the name, the parameters and the body fall inside
 * the cut.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonFunctionNameListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        if (ctx == null) {
            return
        }
        if (isInit(ctx)) {
            return
        }
        // firstNotNullOf throws if the funcdef has no NameContext child, which stops the whole
        // walk.
        val funcName = ctx.children.firstNotNullOf { it as? PythonParser.NameContext }
        val cutStart = getStartIndex(funcName.start!!, tokenStream)
        // If no body end is found, the function adds no cut point; unlike the class listener, an
        // empty span is not filtered out here.
        val cutEnd = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return
        cutPoints.add(createCutPoint(
            cutStart,
            cutEnd,
            PythonGrammarBasedSplitter.Strategy.FunctionName,
            ctx,
            tokenStream,
            cutPointProcessing,
            fastForwardNewlines
        ))
    }
}
