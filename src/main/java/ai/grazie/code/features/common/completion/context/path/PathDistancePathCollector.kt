/*
 * Offers candidate files directory by directory, in the order `traverseAllProjectDirectoriesFrom`
 * yields directories, starting from the origin's directory. Each directory's files pass through
 * the same `contextFiles` filter and limit as the other collectors.
 */
package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat

/**
 * Emits the project's files nearest first: the directories are walked outward from the origin's one.
 */
class PathDistancePathCollector<Path>(
    private val queriedLanguages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val configuration: PathCollector.Configuration,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        // An origin without a parent yields no paths.
        val dir = fileSystemProviderSelect.parent(origin) ?: return
        // `flatMapConcat` lists one directory fully before the next, so the limit keeps the
        // earliest directories' files. Once the limit is reached, `take` cancels the walk
        // upstream.
        emitAll(
            traverseAllProjectDirectoriesFrom(listOf(dir), fileSystemProviderSelect, workspaceProvider)
                .flatMapConcat { fileSystemProviderSelect.children(it) }
                .filter { fileSystemProviderSelect.isFile(it) }
                .contextFiles(origin, queriedLanguages, languageProvider, fileSystemProviderRead, workspaceProvider, configuration)
        )
    }
}
