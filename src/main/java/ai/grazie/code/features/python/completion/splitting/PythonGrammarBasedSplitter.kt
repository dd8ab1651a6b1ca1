/*
 * Turns Python source into cut points by parsing it with an ANTLR grammar and walking the tree
 * with one listener chosen per strategy. createAllCuts calls createCuts once for each configured
 * strategy and joins the results. Each createCuts call lexes and parses the text from scratch.
 * Every listener gets the splitter's single CutPointProcessing and fills its cutPoints list during
 * the walk, and that list is returned. The nested Strategy enum adds the Python-only block
 * strategies, most of them marked internal.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.python.completion.PythonLexer
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.files.model.Language
import org.antlr.v4.runtime.CodePointBuffer
import org.antlr.v4.runtime.CodePointCharStream
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.tree.ParseTreeWalker
import org.jetbrains.annotations.VisibleForTesting
import java.nio.CharBuffer
import kotlin.random.Random

/**
 * cutPointProcessing is the one instance handed to every listener this splitter builds, across all
 * calls and strategies.
 */
class PythonGrammarBasedSplitter(
  private val cutPointProcessing: CutPointProcessing = CutPointProcessing(),
) : TextSplitter {
  @VisibleForTesting
  override fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> {
    // Results follow the order of configuration.strategies. A strategy listed twice is parsed and
    // walked twice, and an empty list returns an empty result without parsing.
    return configuration.strategies.flatMap {
      createCuts(
        text = text,
        strategy = it,
        fastForwardNewlines = configuration.fastForwardNewlines,
        endStrategy = configuration.endStrategy,
        random = configuration.random,
      )
    }
  }

  /**
   * endStrategy and random reach only the line-based listener, so they have no effect on block
   * strategies.
   */
  fun createCuts(
    text: String,
    strategy: SplittingStrategy,
    fastForwardNewlines: Boolean,
    endStrategy: SplittingEndStrategy? = null,
    random: Random,
  ): List<CutPoint> {
    // A new lexer, token stream and parser are built per call because listeners read tokens from
    // the same stream the parser consumed. The stream holds UTF-16 chars, not code points, so token
    // offsets are String indices of text also after a non-BMP character such as an emoji.
    val lexer = PythonLexer(CodePointCharStream.fromBuffer(CodePointBuffer.withChars(CharBuffer.wrap(text.toCharArray()))))
    val tokenStream = CommonTokenStream(lexer)
    val parser = PythonParser(tokenStream)

    // BlockBeginning and the line strategies come from the shared SplittingStrategy type, and the
    // other branches from this file's Strategy enum. Any other SplittingStrategy value falls
    // through to else and throws.
    val listener = when (strategy) {
      SplittingStrategy.BlockBeginning ->
        PythonBlockListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.FunctionBody ->
        PythonFunctionBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.FunctionName ->
        PythonFunctionNameListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.ClassBody ->
        PythonClassBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.ForBody ->
        PythonForBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.IfBody ->
        PythonIfBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.TryBody ->
        PythonTryBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.WithBody ->
        PythonWithBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      Strategy.WhileBody ->
        PythonWhileBodyListener(tokenStream, fastForwardNewlines, cutPointProcessing)
      SplittingStrategy.LineBeginning,
      SplittingStrategy.MiddleOfLine,
      SplittingStrategy.MiddleOfToken ->
        PythonLineStrategiesListener(
          tokenStream,
          strategy,
          endStrategy,
          fastForwardNewlines,
          cutPointProcessing,
          random
        )
      else -> throw IllegalArgumentException("Unsupported splitting strategy: $strategy")
    }

    // The whole tree is built inside root() before the walker visits it depth first. Enter
    // callbacks fire outer node before inner, so cutPoints fills in the order nodes start in the
    // text.
    ParseTreeWalker().walk(listener, parser.root())

    return listener.cutPoints
  }

  companion object {
    val language: Language = Language.python
  }

  /**
   * isExposedViaCli defaults to true and internal is its negation, so of the eight constants only
   * FunctionName has internal false.
   */
  enum class Strategy(
    override val description: String,
    val isExposedViaCli: Boolean = true,
  ) : SplittingStrategy {
    FunctionBody("Middle includes function body from the beginning till the end", isExposedViaCli = false),
    ClassBody("Middle includes class body from the beginning of the first function except `__init__` till the end", isExposedViaCli = false),
    ForBody("Middle includes for-loop body", isExposedViaCli = false),
    IfBody("Middle includes if/elif/else from the body start till the end of if", isExposedViaCli = false),
    TryBody("Middle includes try from the body start till the end of try", isExposedViaCli = false),
    WithBody("Middle includes with statement body", isExposedViaCli = false),
    WhileBody("Middle includes while/else from the body start till the end of while", isExposedViaCli = false),
    FunctionName("Middle starts from the beginning of function name and spans till the end of function body");

    /**
     * id is the constant name, so renaming a constant changes its id.
     */
    override val id: String
      get() = this.name

    override val internal: Boolean
      get() = !isExposedViaCli
  }
}
