/*
 * Applies at most one registered legacy processor to each cut point, chosen by a weighted random
 * draw. Each processor gets the next half-open range in [0, 1) as it is added. createCutPoint
 * builds a cut point, tags an optional end strategy and passes it through this draw, so processors
 * need to be registered before cut points are created.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import kotlin.random.Random

@Deprecated("Remove after all post-processing strategies are migrated")
class CutPointProcessing(seed: Int? = 0) {
    /**
     * A non-null seed (0 by default) gives a repeatable sequence of draws; null uses Kotlin's
     * shared unseeded generator.
     */
    private val random = if (seed != null) Random(seed) else Random.Default

    private val processors = mutableMapOf<Pair<Double, Double>, LegacyCutPointProcessor>()

    fun addProcessor(processor: LegacyCutPointProcessor, frequency: Double) {
        // Each new range starts where the highest existing range ends: frequencies 0.3 then 0.5
        // give [0.0, 0.3) and [0.3, 0.8).
        val start = processors.keys.maxOfOrNull { it.second } ?: 0.0
        val end = start + frequency
        // Kotlin's assert only runs when JVM assertions are enabled, so without them this check is
        // skipped.
        assert(end <= 1.0) { "Sum of post processing probabilities is greater than 1.0" }
        processors[start to end] = processor
        val isAdjacent = processors.keys
            .sortedBy { it.first }
            .zipWithNext { a, b -> a.second == b.first }
        assert(isAdjacent.all { it }) { "Probability ranges do not intersect" }
    }

    fun processCutPoint(
        cutPoint: CutPoint, ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean
    ): CutPoint {
        val r = random.nextDouble()
        // With ranges [0.0, 0.3) and [0.3, 0.8), a draw of r = 0.9 matches neither range, and the
        // cut point comes back unchanged.
        val processor = processors.entries.find { it.key.first <= r && r < it.key.second }
        return processor?.value?.process(cutPoint, ctx, tokenStream, fastForwardNewlines) ?: cutPoint
    }
}

fun createCutPoint(
    start: Int,
    end: Int,
    strategy: SplittingStrategy,
    ctx: ParserRuleContext,
    tokenStream: CommonTokenStream,
    cutPointProcessing: CutPointProcessing,
    fastForwardNewlines: Boolean = true,
    endStrategy: SplittingEndStrategy? = null,
): CutPoint {
    val cutPoint = CutPoint(start, end, strategy)
    // The end strategy is stored before processing because processors such as the block expander
    // read it to decide whether to act.
    if (endStrategy != null)
        cutPoint.put(SPLITTING_END_STRATEGY_KEY, endStrategy)
    return cutPointProcessing.processCutPoint(cutPoint, ctx, tokenStream, fastForwardNewlines)
}
