/*
 * For each class definition met during a parse-tree walk, records one ClassBody cut point that
 * runs from a chosen start inside the class body to the body's end. The start is the first
 * statement after `__init__` when the class defines one, and otherwise the first directly nested
 * class or function definition. A class gets no cut point if neither start exists, if no end is
 * found, or if the span is empty. Cut points pile up in `cutPoints` across every class visited, so
 * read the list only after the whole tree has been walked.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext

class PythonClassBodyListener(
    private val tokenStream: CommonTokenStream,
    private val fastForwardNewlines: Boolean,
    private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {

    override val cutPoints: MutableList<CutPoint> = mutableListOf()

    override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
        if (ctx == null) {
            return
        }
        // The body is taken as the last child of the classdef; if that child is not a SuiteContext
        // the class is skipped.
        val classStatements = ctx.children.lastOrNull() as? PythonParser.SuiteContext ?: return

        // The position after `__init__` is tried first, so the constructor stays before the cut;
        // the first nested def or class is the fallback.
        val start = getStartOfFirstStatementAfterInit(classStatements, tokenStream)
            ?: getClassBodyStart(ctx)
            ?: return
        val end = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return
        assert(start <= end) { "Cut start should be less or equal than cut end" }
        // An empty span adds nothing, for example when the start falls back to the end of
        // `__init__` and that equals the class body end.
        if (start == end) {
            return
        }
        cutPoints.add(
            createCutPoint(
                start,
                end,
                PythonGrammarBasedSplitter.Strategy.ClassBody,
                ctx,
                tokenStream,
                cutPointProcessing,
                fastForwardNewlines
            )
        )
    }

    // Start of the first nested class or function definition in the class body.
    private fun getClassBodyStart(ctx: ParserRuleContext): Int? {
        // Only the direct statements of the first suite are searched, so definitions inside an
        // `if` block in the class body are not found.
        val suite = ctx.children.filterIsInstance<PythonParser.SuiteContext>().firstOrNull() ?: return null
        val classFunc = suite.children?.firstOrNull { stmt ->
            stmt is PythonParser.StmtContext && stmt.children.firstOrNull() is PythonParser.Class_or_func_def_stmtContext
        } as? ParserRuleContext
        return classFunc?.start?.startIndex
    }

    // Start of the statement following `__init__`, or the end of `__init__` when nothing follows it.
    private fun getStartOfFirstStatementAfterInit(
        classStatements: PythonParser.SuiteContext,
        tokenStream: CommonTokenStream
    ): Int? {
        // Follows stmt, then class_or_func_def_stmt, then funcdef among the class suite's direct
        // children, and stops at the first function named `__init__`.
        val initFunction = classStatements
            .children.asSequence()
            .filterIsInstance<PythonParser.StmtContext>()
            .mapNotNull { it.getChild(0) }
            .filterIsInstance<PythonParser.Class_or_func_def_stmtContext>()
            .mapNotNull { it.getChild(0) }
            .filterIsInstance<PythonParser.FuncdefContext>()
            .firstOrNull { it.name().NAME().text == "__init__" }
            ?: return null
        // Two parents up from the funcdef is the StmtContext that holds it in the class suite.
        val initStatement = initFunction.parent?.parent
        // The statement came from the children of `classStatements`, so its parent is that suite
        // and the index is present; the same index is reused on `classStatements` below.
        val initStatementIndex = (initStatement?.parent as? PythonParser.SuiteContext)?.children?.indexOf(initStatement)!!
        // ANTLR's getChild returns null past the last child, and the cast yields null for a
        // non-statement child, so either case leads to the fallback.
        val bodyStart = classStatements.getChild(initStatementIndex + 1) as? PythonParser.StmtContext
        return bodyStart?.start?.let { getStartIndex(it, tokenStream) }
            ?: getBodyEndIndex(initFunction, tokenStream, fastForwardNewlines)

    }
}
