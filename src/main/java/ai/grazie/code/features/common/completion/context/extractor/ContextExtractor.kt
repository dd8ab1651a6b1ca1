/*
 * Turns one candidate path into zero or more contexts, emitted into the receiving flow collector,
 * given the origin and caret offset.
 */
package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.path.ContextPath
import kotlinx.coroutines.flow.FlowCollector

interface ContextExtractor<Path> {
    suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int)
}
