package ai.grazie.code.features.common.completion.context.path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile

/**
 * Emits the paths of all [pathCollectors], dropping repeated paths. [concurrency] 1 runs them in order, a larger
 * value merges up to that many at once, and a value of 0 or less merges all of them.
 */
class AggregatedPathCollector<Path>(
    private val pathCollectors: List<PathCollector<Path>>,
    private val concurrency: Int = 1,
) : PathCollector<Path> {
    /**
     * Each collector's flow is made only when the merge asks for it, so with concurrency 1 a
     * collector starts only after the one before it has finished.
     */
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        val flows = pathCollectors.asFlow().map { it.paths(origin, offset) }
        val merged = when {
            concurrency == 1 -> flows.flattenConcat()
            concurrency > 1 -> flows.flattenMerge(concurrency)
            else -> flows.flattenMerge(pathCollectors.size.coerceAtLeast(1))
        }
        // A new set on every call, so duplicates are dropped within one run only. When runs are
        // merged, the collector that emits a shared path first keeps it, and which one that is
        // depends on timing.
        val seen = HashSet<Path>()
        emitAll(merged.filter { seen.add(it.path) })
    }
}

/**
 * Shares one run of this collector for the latest origin and offset among its consumers. The shared flow carries a
 * `null` marker once the run completes, so each consumer stops there instead of waiting forever.
 */
fun <Path> PathCollector<Path>.shareIn(scope: CoroutineScope, started: SharingStarted, replay: Int): PathCollector<Path> {
    val source = this
    return object : PathCollector<Path> {
        private var last: Pair<Pair<Path, Int>, SharedFlow<ContextPath<Path>?>>? = null

        /**
         * Synchronized so that consumers asking at the same moment for the same origin and offset
         * get one shared run instead of starting two.
         */
        @Synchronized
        private fun shared(origin: Path, offset: Int): SharedFlow<ContextPath<Path>?> =
            last?.takeIf { it.first == origin to offset }?.second ?: run {
                // Belongs to this one shared flow. A new origin or offset gets a new flow with its
                // own flag.
                var completed = false
                // A restart (WhileSubscribed) after a completed run emits nothing: the replay already holds it all
                flow<ContextPath<Path>?> {
                    if (!completed) {
                        emitAll(source.paths(origin, offset))
                        emit(null)
                        completed = true
                    }
                }.shareIn(scope, started, replay).also { last = (origin to offset) to it }
            }

        /**
         * The null marker ends each consumer, so `!!` never sees null. A consumer that subscribes
         * after the run has finished gets only what replay holds. The replay must cover every path
         * plus the marker for it to see the whole run and stop.
         */
        override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
            emitAll(shared(origin, offset).takeWhile { it != null }.map { it!! })
        }
    }
}
