/*
 * Builds context sources that emit collected contexts for an origin path and caret offset.
 * `contexts` wraps `emitContexts` in a cold flow, so nothing runs until it is collected, and each
 * collection runs it again. The path-based collector hands each found path to its extractor, and
 * the aggregate runs its collectors one after another. The empty collector emits nothing.
 */
package ai.grazie.code.features.common.completion.context.collector

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.paths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

interface ContextCollector<Path> {
    suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int)
}

/**
 * Each collection of the returned flow calls `emitContexts` anew.
 */
fun <Path> ContextCollector<Path>.contexts(path: Path, offset: Int): Flow<CollectedContext<Path>> = flow {
    emitContexts(path, offset)
}

fun <Path> emptyContextCollector(): ContextCollector<Path> = object : ContextCollector<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) = Unit
}

/**
 * Runs [contextExtractor] on every path that [pathCollector] finds for the origin.
 */
class PathContextCollector<Path>(
    private val pathCollector: PathCollector<Path>,
    private val contextExtractor: ContextExtractor<Path>,
) : ContextCollector<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // `collect` suspends inside `extract`, so one path's extraction finishes before the next
        // path is taken.
        pathCollector.paths(path, offset).collect { with(contextExtractor) { extract(it, path, offset) } }
    }
}

/**
 * Emits the contexts of each collector in turn.
 */
class AggregatedContextCollector<Path>(private val collectors: List<ContextCollector<Path>>) : ContextCollector<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        // The collectors run sequentially, so an exception in one stops the ones after it.
        collectors.forEach { with(it) { emitContexts(path, offset) } }
    }
}
