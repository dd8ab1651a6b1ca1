package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/**
 * A source of candidate paths for an origin and caret offset. Use paths to get them as a Flow.
 */
interface PathCollector<Path> {
    suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int)

    /**
     * @property fileSizeLimit larger files are skipped
     * @property limit at most this many paths are emitted
     */
    data class Configuration(val fileSizeLimit: Long, val limit: Int = Int.MAX_VALUE)
}

/**
 * A cold flow: every collection runs emitPaths again from the start.
 */
fun <Path> PathCollector<Path>.paths(origin: Path, offset: Int): Flow<ContextPath<Path>> = flow {
    emitPaths(origin, offset)
}

/**
 * Keeps the existing files of [queriedLanguages] that are not excluded, not larger than the size limit and not the
 * origin, up to the configured limit.
 */
internal fun <Path> Flow<Path>.contextFiles(
    origin: Path,
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    configuration: PathCollector.Configuration,
): Flow<ContextPath<Path>> = filter {
    // The origin comparison and exists run before size, language and exclusion are asked for. take
    // counts only the files that pass, must get a positive limit, and stops the upstream once the
    // limit is reached.
    it != origin && fileSystemProviderRead.exists(it) &&
        fileSystemProviderRead.size(it) <= configuration.fileSizeLimit &&
        languageProvider.language(it) in queriedLanguages && !workspaceProvider.isExcluded(it)
}.map { ContextPath(it) }.take(configuration.limit)

/**
 * Emits the origin itself.
 */
class CurrentPathCollector<Path> : PathCollector<Path> {
    // Unfiltered: the origin is emitted even if it is missing, excluded or over the size limit.
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        emit(ContextPath(origin, kind = "CurrentFile"))
    }
}
