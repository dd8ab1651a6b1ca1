/*
 * Collects one WhileBody cut point per while statement that the tree walker enters, nested loops
 * included.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonWhileBodyListener(
  private val tokenStream: CommonTokenStream,
  private val fastForwardNewlines: Boolean,
  private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {
  override val cutPoints: MutableList<CutPoint> = mutableListOf()

  override fun enterWhile_stmt(ctx: PythonParser.While_stmtContext?) {
    if (ctx == null) return

    // The outer loop's cut is added before the cuts of loops nested inside it, because the walker
    // enters the outer statement first.
    val (start, end) = cutBody(ctx, tokenStream, fastForwardNewlines) ?: return

    cutPoints.add(
      createCutPoint(
        start,
        end,
        PythonGrammarBasedSplitter.Strategy.WhileBody,
        ctx,
        tokenStream,
        cutPointProcessing,
        fastForwardNewlines,
      )
    )
  }
}
