/*
 * Assembles a Java completion context strategy that gathers declarations from files reached
 * through the current file's imports. A JavaImportedPathCollector finds candidate paths using the
 * language, file system, text search and file search providers. It also uses package and import
 * providers, which default to regex-based ones that read through documentProvider, and a cache
 * from strings to path lists. A JavaDeclarationsContextExtractor then turns those paths into
 * context through declarationsProvider, with no scorers and allContextPicker as the only picker.
 * The one configuration object is split: pathCollectorConfiguration goes to the path collector and
 * commonStrategyConfiguration to the strategy itself. The legacy variant builds this same strategy
 * and only adds the wrapping the older interface expects.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Strategy that collects Java declarations extracted using [declarationsProvider]
 * from files that are imported by current file.
 */
fun <Path, Document> javaImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    configuration: JavaImportedDeclarationsStrategyConfiguration,
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = JavaImportedPathCollector(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            textSearchProviderRegex,
            fileSearch,
            packageProvider,
            importsProvider,
            packageCache,
            configuration.pathCollectorConfiguration,
        ),
        contextExtractor = JavaDeclarationsContextExtractor(declarationsProvider),
    ),
    contextScorers = emptyList(),
    contextPickers = listOf(allContextPicker()),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * Legacy wrapper around [javaImportedDeclarationsStrategy] that collects Java declarations
 * extracted using [declarationsProvider] from files that are imported by current file.
 */
@Suppress("FunctionName", "DEPRECATION")
fun <Path, Document> legacyJavaImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configuration: JavaImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> {
    // Arguments are forwarded positionally in the order javaImportedDeclarationsStrategy declares
    // them, so its parameter list and this call must change together. packageProvider,
    // importsProvider and packageCache are resolved by this function's own defaults before being
    // passed on, so the inner function's defaults never apply here, and a cache supplied by the
    // caller is handed over as that same instance. The whole configuration goes in unchanged and
    // is split inside. preScoreLimit and softTimeout are not given to the inner strategy; only the
    // delegate below uses them.
    val strategy = javaImportedDeclarationsStrategy(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        documentProvider,
        textSearchProviderPlain,
        textSearchProviderRegex,
        fileSearch,
        declarationsProvider,
        packageProvider,
        importsProvider,
        packageCache,
        configuration,
    )
    // Wraps the strategy for callers of the legacy interface. With the default preScoreLimit of
    // Int.MAX_VALUE no candidate is dropped before scoring. The soft timeout defaults to 300 ms. The
    // strategy has no scorers and picks all extracted context. The name and description strings are what the legacy
    // interface reports for this strategy, so changing them changes what callers see.
    return LegacyContextCollectionStrategyDelegate(
        name = "ImportedDeclarations",
        description = "Java declarations from files containing imported items",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}
