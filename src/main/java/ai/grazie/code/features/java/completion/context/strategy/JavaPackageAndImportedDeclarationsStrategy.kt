/*
 * Builds Java completion-context strategies that gather files from the current package and from
 * the current file's imports, then turn those files into declaration context. The plain factory
 * wires one PathContextCollector. Its path source is an AggregatedPathCollector that lists the
 * current-package collector first and the imported collector second, and its extractor reads
 * declarations through the given JavaDeclarationsProvider. Both path collectors receive the same
 * packageCache, packageProvider, file-system providers and plain text search, so one cache
 * instance is shared by both within a strategy. The legacy factory builds that same strategy and
 * wraps it in LegacyContextCollectionStrategyDelegate with a name, a description, a pre-score
 * limit and a soft timeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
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
 * The configuration is split in two. Its pathCollectorConfiguration goes only to
 * JavaImportedPathCollector, and its commonStrategyConfiguration goes to ContextCollectionStrategy
 * itself; the current-package collector takes no configuration. Only the imported collector gets
 * textSearchProviderRegex and importsProvider, and only the current-package collector gets
 * workspaceProvider. Kotlin evaluates default arguments on each call, so omitting packageProvider,
 * importsProvider or packageCache gives fresh regex-based providers over documentProvider and a
 * new cache for every strategy built. Pass one packageCache to several factories to make them
 * share it. No scorers are passed, and allContextPicker is the only picker. The Document type
 * parameter appears only in documentProvider's type.
 */
public fun <Path, Document> javaPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    configuration: JavaPackageAndImportedDeclarationsStrategyConfiguration,
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = AggregatedPathCollector(
            pathCollectors = listOf(
                JavaCurrentPackagePathCollector(
                    languageProvider = languageProvider,
                    fileSystemProviderSelect = fileSystemProviderSelect,
                    fileSystemProviderRead = fileSystemProviderRead,
                    textSearchProviderPlain = textSearchProviderPlain,
                    workspaceProvider = workspaceProvider,
                    fileSearch = fileSearch,
                    packageProvider = packageProvider,
                    packageCache = packageCache,
                ),
                JavaImportedPathCollector(
                    languageProvider = languageProvider,
                    fileSystemProviderSelect = fileSystemProviderSelect,
                    fileSystemProviderRead = fileSystemProviderRead,
                    textSearchProviderPlain = textSearchProviderPlain,
                    textSearchProviderRegex = textSearchProviderRegex,
                    fileSearch = fileSearch,
                    packageProvider = packageProvider,
                    importsProvider = importsProvider,
                    packageCache = packageCache,
                    configuration = configuration.pathCollectorConfiguration,
                ),
            ),
        ),
        contextExtractor = JavaDeclarationsContextExtractor(
            declarationsProvider = declarationsProvider,
        ),
    ),
    contextScorers = emptyList(),
    contextPickers = listOf(allContextPicker()),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * Every argument except preScoreLimit and softTimeout is forwarded unchanged to
 * javaPackageAndImportedDeclarationsStrategy, so for the same inputs both factories build the same
 * collectors. Those two values go only to the delegate. Default providers and the default
 * packageCache are resolved here before forwarding, so omitting packageCache yields exactly one
 * new cache per legacy strategy. The description's order matches the order of the two collectors
 * in the aggregated list.
 */
@Suppress("LongParameterList")
public fun <Path, Document> legacyJavaPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configuration: JavaPackageAndImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = "PackagePublicAndImportedDeclarations",
    description = "PackagePublicDeclarations, then ImportedDeclarations",
    strategy = javaPackageAndImportedDeclarationsStrategy(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        documentProvider = documentProvider,
        textSearchProviderPlain = textSearchProviderPlain,
        textSearchProviderRegex = textSearchProviderRegex,
        workspaceProvider = workspaceProvider,
        fileSearch = fileSearch,
        declarationsProvider = declarationsProvider,
        packageProvider = packageProvider,
        importsProvider = importsProvider,
        packageCache = packageCache,
        configuration = configuration,
    ),
    preScoreLimit = preScoreLimit,
    softTimeout = softTimeout,
)
