/*
 * Java path collector for the files behind the origin's imports. The origin's package name is
 * looked up first and passed as the package to exclude. JavaAiCompletionUtils.collectImportedFiles
 * then searches with the plain and regex text search, file search, the package and imports
 * providers and the shared package cache, within the configured per-package limit and timeout. Its
 * resulting flow is narrowed to the queried languages, and every remaining file is tagged
 * "Imported".
 */
package ai.grazie.code.features.java.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlin.time.Duration

/**
 * Emits the files of [queriedLanguages] that declare what the origin imports from other packages.
 */
class JavaImportedPathCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val packageProvider: JavaPackageProvider<Path>,
    private val importsProvider: JavaImportsProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
    private val configuration: Configuration,
    private val queriedLanguages: LanguageSet = LanguageSet.Completion.Jet.java,
) : PathCollector<Path> {
    /**
     * @property searchEverywhereLimit at most this many files mentioning the imported names are looked at per package
     * @property searchEverywhereTimeout time allowed for that search per package
     */
    data class Configuration(val searchEverywhereLimit: Int, val searchEverywhereTimeout: Duration)

    /**
     * The offset plays no part. The result depends on the origin and on the providers, cache and
     * search budget given to the constructor.
     */
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        /**
         * Both search budgets are taken from the Configuration on every call.
         */
        val files = JavaAiCompletionUtils.collectImportedFiles(
            fileAddress = origin,
            // The origin's own package is the current-package collector's part
            excludingPackage = packageProvider.getPackageName(origin),
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            textSearchProviderPlain = textSearchProviderPlain,
            textSearchProviderRegex = textSearchProviderRegex,
            fileSearch = fileSearch,
            packageProvider = packageProvider,
            importsProvider = importsProvider,
            searchEverywhereLimit = configuration.searchEverywhereLimit,
            searchEverywhereTimeout = configuration.searchEverywhereTimeout,
            packageCache = packageCache,
        )
        /**
         * Filtering runs on the flow, so each file's language is checked as the search yields it.
         * All surviving paths get the same "Imported" tag, however the search found them, so
         * downstream code cannot tell the search routes apart.
         */
        emitAll(files.filter { languageProvider.language(it) in queriedLanguages }.map { ContextPath(it, "Imported") })
    }
}
