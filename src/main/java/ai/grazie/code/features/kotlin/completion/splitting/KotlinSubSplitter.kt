/*
 * Produces candidate cut points that split Kotlin source at an offset for completion, each a range
 * from the offset to some end. Subclasses implement processNode and call allAvailableCuts, which
 * lazily yields the current-line, random-line, immediate and block candidates in that order. Each
 * generator runs only when its end strategy is allowed with the configured endStrategy, and all of
 * them read the shared text, random and fastForwardNewlines fields.
 */
package ai.grazie.code.features.kotlin.completion.splitting

import ai.grazie.code.features.common.containingLineIsNotBlank
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.advanceBackThroughLineBreaks
import ai.grazie.code.features.common.cli.completion.splitting.allRandomLineEndings
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.features.common.cli.completion.splitting.singleOrRandom
import ai.grazie.code.features.common.cli.completion.splitting.takeUntilInterruption
import ai.grazie.code.files.model.Documents
import ai.grazie.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.random.Random
import kotlin.sequences.SequenceScope

abstract class KotlinSubSplitter(protected val text: String,
                                 protected val random: Random,
                                 protected val fastForwardNewlines: Boolean,
                                 private val endStrategy: SplittingEndStrategy) {

  abstract fun processNode(node: SyntaxNode): List<CutPoint>

  /**
   * Nothing is yielded when the line holding the offset is blank. Because the sequence is lazy,
   * later generators, and the random draws they make, run only as far as the caller consumes it.
   */
  protected fun allAvailableCuts(root: SyntaxNode, strategy: SplittingStrategy, offset: Int): Sequence<CutPoint> = sequence {
    if (!text.containingLineIsNotBlank(offset)) return@sequence

    yieldCurrentLineEndRange(strategy, root, offset)
    yieldRandomLineEndRanges(strategy, root, offset)
    yieldImmediateEndRange(strategy, offset)
    yieldBlockEndRange(strategy, root, offset)
  }

  private suspend fun SequenceScope<CutPoint>.yieldCurrentLineEndRange(
    strategy: SplittingStrategy,
    root: SyntaxNode,
    offset: Int
  ) {
    if (SplittingEndStrategy.CurrentLine.isAllowedWith(endStrategy)) {
      // The end comes from the current line end, with fastForwardNewlines passed through. Blank
      // ranges are skipped, and offsetsToCutPoint may still return null, in which case nothing is
      // yielded.
      val range = TextRange(
        offset,
        Documents.getCurrentLineEndExclusive(text, offset, fastForwardNewlines)
      )
      if (Documents.isNotBlank(range, text)) {
        val cutPoint = offsetsToCutPoint(
          range.start,
          range.endExclusive,
          strategy,
          SplittingEndStrategy.CurrentLine,
          root,
          text,
          random,
          fastForwardNewlines
        )
        if (cutPoint != null) yield(cutPoint)
      }
    }
  }

  private suspend fun SequenceScope<CutPoint>.yieldImmediateEndRange(
    strategy: SplittingStrategy,
    offset: Int
  ) {
    if (SplittingEndStrategy.Immediate.isAllowedWith(endStrategy)) {
      // The immediate cut is empty, with start and end both equal to offset. It is therefore
      // marked single-line and not in a child scope, and it gets no blankness check.
      val point = CutPoint(offset, offset, strategy)
      point[SPLITTING_END_STRATEGY_KEY] = SplittingEndStrategy.Immediate
      point[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY] = false
      point[SINGLE_LINE_CUT_KEY] = true
      yield(point)
    }
  }

  private suspend fun SequenceScope<CutPoint>.yieldBlockEndRange(
    strategy: SplittingStrategy,
    root: SyntaxNode,
    offset: Int
  ) {
    if (SplittingEndStrategy.Block.isAllowedWith(endStrategy)) {
      // A null block end means no candidate, so this strategy can silently contribute nothing.
      val enclosingBlockEnd = findEnclosingBlockEnd(offset, text, root, random, fastForwardNewlines)
      if (enclosingBlockEnd != null) {
        val range = TextRange(offset, enclosingBlockEnd)
        if (Documents.isNotBlank(range, text)) {
          val cut = CutPoint(range.start, range.endExclusive, strategy)
          cut[SPLITTING_END_STRATEGY_KEY] = SplittingEndStrategy.Block
          cut[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY] = suffixStartsInTheChildScope(cut, text, root)
          // The end is first moved back over trailing line breaks. A block whose end sits just
          // after a newline on the starting line still counts as single-line.
          cut[SINGLE_LINE_CUT_KEY] = onTheSameLine(
            cut.start,
            advanceBackThroughLineBreaks(cut.endExclusive, text),
            text
          )
          yield(cut)
        }
      }
    }
  }

  private suspend fun SequenceScope<CutPoint>.yieldRandomLineEndRanges(
    strategy: SplittingStrategy,
    root: SyntaxNode,
    offset: Int,
    limit: Int = 10
  ) {
    if (SplittingEndStrategy.RandomLine.isAllowedWith(endStrategy)) {
      // Following lines within the same block and scope, stopping at the first interruption
      val lines = Documents.lineRanges(text, true, offset)
        .drop(1)
        .take(limit)
        .filter {
          Documents.isNotBlank(it, text) && hasSameBlockAndScope(offset, it.endInclusive, root)
        }
        .takeUntilInterruption()
        .toList()

      // Either every surviving line becomes a cut, or one line is picked. listOfNotNull turns a
      // null pick from an empty list into no cuts. Every cut starts at offset, so it may span
      // several lines.
      yieldAll((if (allRandomLineEndings()) lines else listOfNotNull(lines.singleOrRandom(random)))
        .mapNotNull { offsetsToCutPoint(
          offset,
          it.endExclusive,
          strategy,
          SplittingEndStrategy.RandomLine,
          root,
          text,
          random,
          fastForwardNewlines
        ) }
      )
    }
  }
}
