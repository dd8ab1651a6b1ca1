package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.contexts
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.pick
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.context.scorer.PerItemContextScorer
import ai.grazie.code.features.common.completion.context.scorer.score
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

import kotlin.time.Duration

/**
 * Collects completion context with collectors, scores it with scorers and picks with pickers.
 *
 * Scorers participate in the following way:
 *  * [PerItemContextScorer]s score each context provided by [contextCollector] as it arrives
 *  * all other scorers are called lastly on all contexts scored by [PerItemContextScorer]s
 *
 * Per-item scoring is bounded by a soft timeout, see [takeUntilTimeout].
 */
class ContextCollectionStrategy<Path>(
    val contextCollector: ContextCollector<Path>,
    val contextScorers: List<ContextScorer<Path>>,
    val contextPickers: List<ContextPicker>,
    val workspaceProvider: WorkspaceProvider<Path>,
    val documentProvider: DocumentProvider<Path, *>,
    val configuration: Configuration
) {
    /**
     * Scorers that are not PerItemContextScorer run once on the whole list after collection, so
     * they see every fragment that survived the timeout.
     */
    private val batchScorers = contextScorers.filterNot { it is PerItemContextScorer<Path> }
    /**
     * These run on each fragment as the flow emits it, before the soft timeout can cut the stream
     * short.
     */
    private val perItemScorers = contextScorers.filterIsInstance<PerItemContextScorer<Path>>()

    init {
        // With no picker, pick would have nothing to select, so an empty list here is rejected at
        // construction.
        require(contextPickers.isNotEmpty()) { "At least one picker should be provided, otherwise no context will be collected" }
    }

    suspend fun collectContext(path: Path, offset: Int, preScoreLimit: Int, softTimeout: Duration): List<CollectedContext<Path>> {
        if (preScoreLimit <= 0) return emptyList()
        // A file whose text is unavailable yields null here and is not skipped; only a known
        // length above the limit returns no context.
        if (documentProvider.charsByPath(path)?.length?.let { it > configuration.currentFileLengthLimit } == true) {
            return emptyList()
        }
        val origin = ContextPath(path, kind = "CurrentFile")
        // buffer lets the collector keep producing while downstream scoring is still busy with
        // earlier fragments.
        val unscoredContext = contextCollector.contexts(path, offset).buffer()
            .filter { fragment -> !workspaceProvider.isExcluded(fragment.path) }
            .take(preScoreLimit)
        val perItemScored = unscoredContext.score(perItemScorers, origin, offset)
        // Fragments scored before the timeout are kept; whatever arrives later is dropped instead
        // of failing the call.
        val perItemScoredUnderTimeout = perItemScored.takeUntilTimeout(softTimeout)
        val context = perItemScoredUnderTimeout.toList()
        // Batch scorers see only the fragments gathered under the timeout, so a slow collector
        // means fewer inputs here.
        val scoredContext = context.score(batchScorers, origin, offset)
        return scoredContext.pick(contextPickers)
    }

    /**
     * Configuration to tune collection of context.
     *
     * @property currentFileLengthLimit configuration to filter large files. If the length of the file exceeds this limit, no context would be collected.
     * Default value is `64<<10` (64 Kb).
     */
    data class Configuration(val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT) {
        companion object {
            /**
             * 64 shl 10 is 64 * 1024 = 65536 characters, compared against the document length.
             */
            const val DEFAULT_CURRENT_FILE_LENGTH_LIMIT: Int = 64 shl 10
        }
    }
}
