/*
 * Turns chosen text ranges into splits and picks which ranges to keep. selectCutsAndSort removes
 * duplicates, samples up to the configured number per file with the configuration's random source,
 * then orders by start and end. toSplit cuts the text into prefix, middle and suffix. A JVM system
 * property switches an all-cut-points mode on or off.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.DataHolder
import java.nio.file.Path
import kotlin.random.Random

/**
 * Dictates how the suffix should end.
 */
internal val SPLITTING_END_STRATEGY_KEY = DataHolder.Key<SplittingEndStrategy>()

/**
 * Indicates whether the suffix starts in a child scope.
 */
internal val SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY = DataHolder.Key<Boolean>()

internal val SINGLE_LINE_CUT_KEY = DataHolder.Key<Boolean>()

/**
 * A cut [start, endExclusive) of a text: the middle of the split it becomes.
 */
data class CutPoint(
    val start: Int,
    val endExclusive: Int,
    val type: SplittingStrategy,
    val postprocessing: String? = null,
) : DataHolder()

/**
 * Requires 0 <= start <= endExclusive <= text.length, else substring throws; e.g. start 2, end 5
 * on "abcdefg" gives "ab", "cde", "fg".
 */
internal fun CutPoint.toSplit(path: Path, text: String): Split =
    Split(
        path = path,
        type = type.id,
        parts = Split.Parts(
            prefix = text.substring(0, start),
            middle = text.substring(start, endExclusive),
            suffix = text.substring(endExclusive, text.length),
        ),
        postprocessing = postprocessing,
    )

/**
 * With exactly one element it is returned without using the random source; an empty list gives
 * null.
 */
internal fun <T> List<T>.singleOrRandom(random: Random): T? = when {
    size == 1 -> first()
    else -> randomOrNull(random)
}

internal fun cutPoints(all: Boolean) {
    if (all) {
        System.setProperty("CE_ALL_CUT_POINTS", "true")
    } else {
        System.clearProperty("CE_ALL_CUT_POINTS")
    }
}

internal fun allCutPoints() = System.getProperty("CE_ALL_CUT_POINTS") != null

internal fun <T> selectCuts(
    cuts: List<T>,
    numberOfSplits: Int,
    random: Random,
): List<T> {
    val distinct = cuts.distinct()
    return when {
        // A negative count keeps every distinct cut; e.g. 3 distinct cuts with 5 requested returns
        // all 3 in their original order.
        numberOfSplits < 0 || distinct.size <= numberOfSplits -> distinct
        else -> distinct.asSequence()
            .shuffled(random)
            .take(numberOfSplits)
            .toList()
    }
}

internal fun sortCuts(cuts: List<CutPoint>): List<CutPoint> =
    cuts.sortedWith(
        comparator = compareBy(
            CutPoint::start,
            CutPoint::endExclusive,
        ),
    )

internal fun List<CutPoint>.selectCutsAndSort(configuration: SplittingConfiguration.File): List<CutPoint> =
    sortCuts(
        selectCuts(
            cuts = this,
            numberOfSplits = configuration.splitsPerFile,
            random = configuration.random,
        )
    )
