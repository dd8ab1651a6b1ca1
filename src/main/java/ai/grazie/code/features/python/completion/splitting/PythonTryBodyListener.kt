/*
 * Collects one TryBody cut point per try statement that the tree walker enters, nested try
 * statements included.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonTryBodyListener(
  private val tokenStream: CommonTokenStream,
  private val fastForwardNewlines: Boolean,
  private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {
  override val cutPoints: MutableList<CutPoint> = mutableListOf()

  override fun enterTry_stmt(ctx: PythonParser.Try_stmtContext?) {
    if (ctx == null) return

    // A null from cutBody means no body range was found. The statement then adds no cut point, and
    // the walk still continues into its children.
    val (start, end) = cutBody(ctx, tokenStream, fastForwardNewlines) ?: return

    cutPoints.add(
      createCutPoint(
        start,
        end,
        PythonGrammarBasedSplitter.Strategy.TryBody,
        ctx,
        tokenStream,
        cutPointProcessing,
        fastForwardNewlines,
      )
    )
  }
}
