/*
 * Collects IfBody cut points while the tree walker passes over if statements and their elif and
 * else clauses. A single if with one elif and an else can therefore yield up to three cuts.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonIfBodyListener(
  private val tokenStream: CommonTokenStream,
  private val fastForwardNewlines: Boolean,
  private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {
  override val cutPoints: MutableList<CutPoint> = mutableListOf()

  /**
   * Runs once per if statement, nested ones included. When cutBody returns null no body range was
   * found, and the statement adds nothing.
   */
  override fun enterIf_stmt(ctx: PythonParser.If_stmtContext?) {
    if (ctx == null) return

    val (start, end) = cutBody(ctx, tokenStream, fastForwardNewlines) ?: return

    cutPoints.add(
      createCutPoint(
        start,
        end,
        PythonGrammarBasedSplitter.Strategy.IfBody,
        ctx,
        tokenStream,
        cutPointProcessing,
        fastForwardNewlines,
      )
    )
  }

  /**
   * Each elif clause gets its own cut. Its start and end are looked up separately, and if either
   * is null the clause adds nothing.
   */
  override fun enterElif_clause(ctx: PythonParser.Elif_clauseContext?) {
    if (ctx == null) return

    val start = getBodyStartIndex(ctx, tokenStream) ?: return
    val end = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return

    cutPoints.add(
      createCutPoint(
        start,
        end,
        PythonGrammarBasedSplitter.Strategy.IfBody,
        ctx,
        tokenStream,
        cutPointProcessing,
        fastForwardNewlines,
      )
    )
  }

  /**
   * This cutBody overload receives the list and the strategy and adds the cut itself, so there is
   * no early return here.
   */
  override fun enterElse_clause(ctx: PythonParser.Else_clauseContext?) {
    cutBody(
      ctx,
      tokenStream,
      cutPoints,
      PythonGrammarBasedSplitter.Strategy.IfBody,
      fastForwardNewlines,
      cutPointProcessing,
    )
  }
}
