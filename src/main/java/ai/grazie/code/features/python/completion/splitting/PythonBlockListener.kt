/*
 * Collects cut points for Python compound statements during a parse-tree walk by forwarding each
 * matching enter event to a dedicated per-construct listener. All seven sub-listeners are built
 * with the same token stream, newline flag and CutPointProcessing instance. Only enter events are
 * forwarded, and the nullable contexts are passed on as they are.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

/**
 * Generates [CutPoint]s for a given parse tree
 */

class PythonBlockListener(
    tokenStream: CommonTokenStream,
    fastForwardNewlines: Boolean,
    cutPointProcessing: CutPointProcessing
) : PythonParserBaseListener(), CutPointCollector {

    private val functionListener = PythonFunctionBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val classListener = PythonClassBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val forListener = PythonForBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val ifListener = PythonIfBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val tryListener = PythonTryBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val withListener = PythonWithBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
    private val whileListener = PythonWhileBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)

    /**
     * This list is rebuilt on every read and grouped by construct kind, functions first and whiles
     * last, rather than by position in the source. It should therefore be read after the walk has
     * finished.
     */
    override val cutPoints: List<CutPoint>
        get() = listOf(
            functionListener, classListener, forListener, ifListener, tryListener, withListener, whileListener
        ).flatMap { it.cutPoints }

    override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
        functionListener.enterFuncdef(ctx)
    }

    override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
        classListener.enterClassdef(ctx)
    }

    override fun enterFor_stmt(ctx: PythonParser.For_stmtContext?) {
        forListener.enterFor_stmt(ctx)
    }

    override fun enterIf_stmt(ctx: PythonParser.If_stmtContext?) {
        ifListener.enterIf_stmt(ctx)
    }

    /**
     * Elif and else clauses are routed to the same listener as their if statement, so all branches
     * of an if produce cut points in one place.
     */
    override fun enterElif_clause(ctx: PythonParser.Elif_clauseContext?) {
        ifListener.enterElif_clause(ctx)
    }

    override fun enterElse_clause(ctx: PythonParser.Else_clauseContext?) {
        ifListener.enterElse_clause(ctx)
    }

    override fun enterTry_stmt(ctx: PythonParser.Try_stmtContext?) {
        tryListener.enterTry_stmt(ctx)
    }

    override fun enterWith_stmt(ctx: PythonParser.With_stmtContext?) {
        withListener.enterWith_stmt(ctx)
    }

    override fun enterWhile_stmt(ctx: PythonParser.While_stmtContext?) {
        whileListener.enterWhile_stmt(ctx)
    }
}
