/*
 * Collects WithBody cut points as the tree walker enters each with statement.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream

class PythonWithBodyListener(
  private val tokenStream: CommonTokenStream,
  private val fastForwardNewlines: Boolean,
  private val cutPointProcessing: CutPointProcessing,
) : PythonParserBaseListener(), CutPointCollector {
  override val cutPoints: MutableList<CutPoint> = mutableListOf()

  override fun enterWith_stmt(ctx: PythonParser.With_stmtContext?) {
    // ctx is passed on even when null, so this overload of cutBody accepts a nullable context. The
    // overload builds the cut point and adds it to cutPoints itself.
    cutBody(
      ctx,
      tokenStream,
      cutPoints,
      PythonGrammarBasedSplitter.Strategy.WithBody,
      fastForwardNewlines,
      cutPointProcessing,
    )
  }
}
