/*
 * Supplies completion context paths for an origin file. It takes the files yielded by
 * JavaAiCompletionUtils.collectNearbyFiles, drops the origin itself and any file the language
 * provider does not mark as Java, and tags each remaining path with "PackageDistance". Apart from
 * the package cache it passes in on every call, the collector keeps no state of its own.
 */
package ai.grazie.code.features.java.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * The packageCache lives as long as this collector, so results stored by one emitPaths call can be
 * reused by later calls; a caller can pass in a shared cache instead.
 */
internal class JavaPackageDistancePathCollector<Path>(
    internal val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val packageProvider: JavaPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>> =
        Caching.suspendable(500, 60000),
) : PathCollector<Path> {

    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        // The filter and map steps are lazy flow operators: no file is fetched or checked until
        // emitAll collects the flow.
        val collected =
            JavaAiCompletionUtils.collectNearbyFiles(
                origin,
                true,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                workspaceProvider,
                fileSearch,
                packageProvider,
                packageCache,
            )
                .filter { it != origin }
                .filter { languageProvider.isJava(it) }
                .map { ContextPath(it, "PackageDistance") }

        emitAll(collected)
    }
}
