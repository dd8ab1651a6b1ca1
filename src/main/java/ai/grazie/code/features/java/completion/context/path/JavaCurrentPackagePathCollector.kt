/*
 * Java path collector for files near the origin's package.
 * JavaAiCompletionUtils.collectNearbyFiles produces a flow of candidate files from the origin,
 * using the providers and the shared package cache. That flow is narrowed to the queried languages
 * and each file is tagged with the kind of walk that found it. The walkDirsHierarchy flag is
 * passed to the search and also picks the tag.
 */
package ai.grazie.code.features.java.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Only Language.java counts, so other JVM languages give false.
 */
suspend fun <Path> LanguageProvider<Path>.isJava(path: Path): Boolean = language(path) == Language.java

/**
 * Emits the other files of [queriedLanguages] in the origin's package: its own directory first, then the package's
 * other directories; with [walkDirsHierarchy], then the other project directories, nearest first.
 */
class JavaCurrentPackagePathCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val packageProvider: JavaPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
    private val queriedLanguages: LanguageSet = LanguageSet.Completion.Jet.java,
    private val walkDirsHierarchy: Boolean = false,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        // files is a flow, so the language filter and the tagging below run lazily, one path at a
        // time as the search yields them, and a collector that stops early cuts the search short.
        val files = JavaAiCompletionUtils.collectNearbyFiles(
            fileAddress = origin,
            walkDirsHierarchy = walkDirsHierarchy,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            textSearchProviderPlain = textSearchProviderPlain,
            workspaceProvider = workspaceProvider,
            fileSearch = fileSearch,
            packageProvider = packageProvider,
            packageCache = packageCache,
        )
        // The tag depends only on walkDirsHierarchy: with it set, every emitted path is tagged
        // "PackageDistance", including the files in the origin's own directory; otherwise every
        // path is tagged "CurrentPackage". A file is kept only if the language the provider
        // reports for it is in queriedLanguages.
        emitAll(files.filter { languageProvider.language(it) in queriedLanguages }.map { ContextPath(it, if (walkDirsHierarchy) "PackageDistance" else "CurrentPackage") })
    }
}
