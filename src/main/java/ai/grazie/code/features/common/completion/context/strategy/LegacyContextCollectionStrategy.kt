package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * A named context collection strategy as the CLI lists and runs it.
 */
interface LegacyContextCollectionStrategy<Path> {
    val name: String
    val description: String

    /**
     * Emits the contexts for the file at path and the caret offset.
     */
    suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int)
}
