package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.take
import kotlin.time.Duration

/**
 * Finds other files whose directory maps to the given package and that declare one of the given
 * class, interface or enum names.
 */
internal class ImportedFilesLookup(
    private val fileSystemProviderSelect: FileSystemProvider.Select,
    private val fileSystemProviderRead: FileSystemProvider.Read,
    private val textSearchProviderPlain: TextSearchProvider.Plain,
    private val fileSearch: WorkspaceProvider.FileSearch,
    private val packageCache: SuspendableCache,
    private val searchEverywhereLimit: Int,
    private val searchEverywhereTimeout: Duration,
    private val textSearchProviderRegex: TextSearchProvider.Regex,
    private val fileAddress: FileSystemProvider.FileAddress,
    private val packageProvider: JavaPackageProvider,
) {
    suspend operator fun invoke(entry: Map.Entry<String, List<String>>) = run {
        val packagePath = entry.key
        val declarationNames = entry.value

        // One name is used bare; several become a non-capturing alternation, e.g. ["A", "B"] gives
        // "(?:A|B)". The names go into the regex unescaped.
        val declarationNamesPattern = when (declarationNames.size) {
            1 -> declarationNames.single()
            else -> "(?:${declarationNames.joinToString("|")})"
        }
        // Word boundaries keep "Foo" from matching "FooBar"; only the pattern string is passed on
        // to the regex search.
        val anyDeclarationPattern = Regex("\\b(?:class|interface|enum)\\s+$declarationNamesPattern\\b")

        with(TextSearchProvider) {
            // The directory count is capped before the timeout applies, and a search starts per
            // directory at most once with one match each.
            JavaAiCompletionUtils.findPackageDirs(
                packagePath,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                fileSearch,
                packageCache
            )
                .take(searchEverywhereLimit)
                .takeUntilTimeout(searchEverywhereTimeout)
                .flatMapMerge { dir ->
                    textSearchProviderRegex.search(anyDeclarationPattern.pattern, dir, includeHidden = false, maxResults = 1)
                }
                .distinctPaths()
        }
            .filter { it != fileAddress }
            .filter { packageProvider.getPackage(it) == packagePath }
    }
}
