/*
 * Builds a ContextCollectionStrategy with an empty collector, no scorers, noContextPicker, and
 * stub workspace and document providers.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.emptyContextCollector
import ai.grazie.code.features.common.completion.context.picker.noContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Path cannot be inferred from the arguments, so callers must name it, as in
 * fileStrategy<String>(configuration).
 */
fun <Path> fileStrategy(
    configuration: FileStrategyConfiguration
) = ContextCollectionStrategy(
    contextCollector = emptyContextCollector<Path>(),
    contextScorers = listOf(),
    contextPickers = listOf(noContextPicker()),
    workspaceProvider = object: WorkspaceProvider<Path> {
        // The stub reports no workspace root for any path and no roots at all.
        override suspend fun findWorkspaceRoot(path: Path) = null
        override suspend fun workspaceRoots(): Flow<Path> = emptyFlow()
    },
    documentProvider = object: DocumentProvider<Path, Any> {
        override suspend fun document(path: Path): Any? = null
        // Throws IllegalStateException if reached, while document above always returns null.
        override suspend fun text(document: Any): CharSequence = error("Should not be called")
    },
    configuration = configuration.commonStrategyConfiguration
)
