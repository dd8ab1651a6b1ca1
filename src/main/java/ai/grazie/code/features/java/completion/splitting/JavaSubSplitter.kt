/*
 * Produces candidate cut points for Java completion splitting, each a text range that starts at a
 * cursor offset inside a parsed syntax tree. Subclasses implement processNode and call
 * allAvailableCuts, which lazily yields ranges to the end of the current line, to later line ends,
 * an empty range, and to the end of the enclosing block, in that order. Each kind is yielded only
 * when the endStrategy given to the constructor permits it through isAllowedWith. The shared text,
 * random source and fastForwardNewlines flag feed every range computation, so all offsets must
 * index into that same text.
 */
package ai.grazie.code.features.java.completion.splitting

import ai.grazie.code.features.common.containingLineIsNotBlank
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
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

abstract class JavaSubSplitter(
    protected val text: String,
    protected val random: Random,
    protected val fastForwardNewlines: Boolean,
    private val endStrategy: SplittingEndStrategy
) {
    /**
     * Subclasses turn one syntax node into its cut points, usually by calling allAvailableCuts
     * with node offsets.
     */
    abstract fun processNode(node: SyntaxNode): List<CutPoint>

    /**
     * Nothing is computed until the returned sequence is iterated, so a consumer that takes only
     * the first element runs only the first allowed helper.
     */
    protected fun allAvailableCuts(
        root: SyntaxNode,
        strategy: SplittingStrategy,
        offset: Int
    ): Sequence<CutPoint> {

        // TODO: account for the current line commented-out (?) or allow comments?
        if (!text.containingLineIsNotBlank(
                offset
            )
        )
            // An offset whose line is blank produces no cuts of any kind, not even the immediate
            // empty range.
            return emptySequence()

        // Each helper is a suspend extension on SequenceScope so it can yield directly into this
        // one sequence.
        return sequence {
            yieldCurrentLineEndRange(
                strategy,
                root,
                offset
            )
            yieldRandomLineEndRanges(
                strategy,
                root,
                offset
            )
            yieldImmediateEndRange(
                strategy,
                offset
            )
            yieldBlockEndRange(
                strategy,
                root,
                offset
            )
        }
    }

    private suspend fun SequenceScope<CutPoint>.yieldCurrentLineEndRange(
        strategy: SplittingStrategy,
        root: SyntaxNode,
        offset: Int
    ) {
        if (SplittingEndStrategy.CurrentLine.isAllowedWith(endStrategy)) {
            // The range runs from the offset to the exclusive end of its line, with
            // fastForwardNewlines passed on to the line-end lookup.
            val range =
                TextRange(
                    offset,
                    Documents.getCurrentLineEndExclusive(
                        text,
                        offset,
                        fastForwardNewlines
                    )
                )

            // A range holding only whitespace, such as a cursor after the last token of a line,
            // yields nothing.
            if (Documents.isNotBlank(
                    range,
                    text
                )
            ) {
                // offsetsToCutPoint may return null, and then no current-line cut is yielded.
                offsetsToCutPoint(
                    rangeStart = range.start,
                    endExclusive = range.endExclusive,
                    strategy = strategy,
                    endStrategy = SplittingEndStrategy.CurrentLine,
                    root = root,
                    text = text,
                    fastForwardNewlines = fastForwardNewlines,
                )
                    ?.let { cut -> yield(cut) }
            }
        }
    }

    private suspend fun SequenceScope<CutPoint>.yieldImmediateEndRange(
        strategy: SplittingStrategy,
        offset: Int
    ) {
        // The immediate cut has start equal to end, so the expected suffix is empty.
        if (SplittingEndStrategy.Immediate.isAllowedWith(endStrategy))
            yield(
                CutPoint(
                    offset,
                    offset,
                    strategy
                ).apply {
                    this.put(
                        SPLITTING_END_STRATEGY_KEY,
                        SplittingEndStrategy.Immediate
                    )
                    this.put(
                        SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY,
                        false
                    )
                    // A zero-length range cannot span lines, so it is always marked as a
                    // single-line cut.
                    this.put(
                        SINGLE_LINE_CUT_KEY,
                        true
                    )
                }
            )
    }

    private suspend fun SequenceScope<CutPoint>.yieldBlockEndRange(
        strategy: SplittingStrategy,
        root: SyntaxNode,
        offset: Int
    ) {
        if (SplittingEndStrategy.Block.isAllowedWith(endStrategy)) {
            // A null block end means no block cut; the random source is passed to the lookup along
            // with the text and tree.
            findEnclosingBlockEnd(
                offset,
                text,
                root,
                random,
                fastForwardNewlines
            )?.let { end ->
                TextRange(
                    offset,
                    end
                ).takeIf { range -> Documents.isNotBlank(range, text) }?.let { range ->
                    yield(
                        CutPoint(
                            range.start,
                            range.endExclusive,
                            strategy
                        ).apply {

                            this.put(
                                SPLITTING_END_STRATEGY_KEY,
                                SplittingEndStrategy.Block
                            )
                            this.put(
                                SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY,
                                suffixStartsInTheChildScope(
                                    this,
                                    text,
                                    root
                                )
                            )
                            // The end is first moved back over line breaks, so a block range
                            // ending just after a newline still counts as single-line when its
                            // content fits on the start line.
                            this.put(
                                SINGLE_LINE_CUT_KEY,
                                onTheSameLine(
                                    this.start,
                                    advanceBackThroughLineBreaks(
                                        this.endExclusive,
                                        text
                                    ),
                                    text = text
                                )
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * At most limit lines after the current one are considered; the default is 10.
     */
    private suspend fun SequenceScope<CutPoint>.yieldRandomLineEndRanges(
        strategy: SplittingStrategy,
        root: SyntaxNode,
        offset: Int,
        limit: Int = 10
    ) {
        if (SplittingEndStrategy.RandomLine.isAllowedWith(endStrategy)) {
            // drop(1) discards the first range returned from the offset, so candidates begin with
            // the following line; survivors must be non-blank and share block and scope with the
            // offset before takeUntilInterruption is applied.
            val allRanges =
                Documents.lineRanges(
                    text,
                    includeLastEmpty = true,
                    offset = offset
                )
                    .drop(1)
                    .take(limit)
                    .filter { range ->
                        Documents.isNotBlank(range, text) &&
                            hasSameBlockAndScope(offset, range.endInclusive, root)
                    }
                    .takeUntilInterruption()
                    .toList()

            // When allRandomLineEndings() is true every candidate is kept; otherwise
            // singleOrRandom picks at most one, and listOfNotNull gives an empty list when there
            // is none.
            val ranges = if (allRandomLineEndings()) allRanges else listOfNotNull(allRanges.singleOrRandom(random))

            // Every cut still starts at the offset, so a chosen line three lines down gives a
            // multi-line range; ranges that offsetsToCutPoint maps to null are dropped before
            // yieldAll.
            ranges.mapNotNull { range ->
                offsetsToCutPoint(
                    rangeStart = offset,
                    endExclusive = range.endExclusive,
                    strategy = strategy,
                    endStrategy = SplittingEndStrategy.RandomLine,
                    root = root,
                    text = text,
                    fastForwardNewlines = fastForwardNewlines
                )
            }.let { cutPoints -> yieldAll(cutPoints) }
        }
    }
}
