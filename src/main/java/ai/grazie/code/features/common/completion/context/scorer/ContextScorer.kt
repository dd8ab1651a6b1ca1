package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Scores all contexts at once, adding its metric to each.
 */
interface ContextScorer<Path> {
    suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int): List<CollectedContext<Path>>
}

/**
 * Scores each context on its own, so contexts can be scored as they arrive.
 */
interface PerItemContextScorer<Path> : ContextScorer<Path> {
    /**
     * Returns the context with this scorer's metric added, or leaves it as is.
     */
    suspend fun score(context: CollectedContext<Path>, origin: ContextPath<Path>, offset: Int): CollectedContext<Path>

    /**
     * Scores one at a time, in order, keeping the list order.
     */
    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int) =
        contexts.map { score(it, origin, offset) }
}

/**
 * Each context goes through the scorers in list order, each seeing the metrics added before it. A
 * later scorer writing the same key overwrites.
 */
fun <Path> Flow<CollectedContext<Path>>.score(
    scorers: List<PerItemContextScorer<Path>>,
    origin: ContextPath<Path>,
    offset: Int,
): Flow<CollectedContext<Path>> = map { context -> scorers.fold(context) { scored, scorer -> scorer.score(scored, origin, offset) } }

/**
 * The whole list passes through each scorer in turn, each getting the previous scorer's output.
 */
suspend fun <Path> List<CollectedContext<Path>>.score(
    scorers: List<ContextScorer<Path>>,
    origin: ContextPath<Path>,
    offset: Int,
): List<CollectedContext<Path>> = scorers.fold(this) { scored, scorer -> scorer.score(scored, origin, offset) }

/**
 * Map plus replaces any value already stored under key.
 */
internal fun <Path> CollectedContext<Path>.withMetric(key: MetricKey, value: Double) = copy(metrics = metrics + (key to value))

/**
 * The trimmed non-blank lines.
 */
internal fun meaningfulLines(lines: List<String>): Set<String> = lines.map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/**
 * A value computed from the origin, kept for the latest origin and offset so that per-item scorers compute it once.
 */
internal class OriginValue<Path, V>(private val compute: suspend (Path, Int) -> V) {
    // Volatile makes the cached triple visible across threads. There is no lock, so concurrent
    // misses may each compute, and the last store stays.
    @Volatile
    private var last: Triple<Path, Int, V>? = null

    // A computed null is not cached: a null third reads as a miss, so compute runs again on every
    // call for that origin.
    suspend fun get(origin: Path, offset: Int): V =
        last?.takeIf { it.first == origin && it.second == offset }?.third
            ?: compute(origin, offset).also { last = Triple(origin, offset, it) }
}
