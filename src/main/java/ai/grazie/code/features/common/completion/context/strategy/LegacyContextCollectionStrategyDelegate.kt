/*
 * Adapts a ContextCollectionStrategy to the LegacyContextCollectionStrategy interface, so that
 * legacy callers receive the strategy's collected contexts as flow emissions.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration

/**
 * Adapter to the current context collection strategy API
 */
internal class LegacyContextCollectionStrategyDelegate<Path>(
    override val name: String,
    override val description: String,
    private val strategy: ContextCollectionStrategy<Path>,
    private val preScoreLimit: Int,
    private val softTimeout: Duration,
) : LegacyContextCollectionStrategy<Path> {
    
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(
        path: Path,
        offset: Int
    ) {
        // The limit and timeout are fixed at construction. The whole collected result is turned
        // into a flow and re-emitted into this collector in order.
        strategy
            .collectContext(
                path,
                offset,
                preScoreLimit,
                softTimeout
            )
            .asFlow()
            .collect(this)
    }
}
