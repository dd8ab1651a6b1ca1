/*
 * Builds Java completion-context strategies that use only files from the current package as
 * context and extract declarations from them. The plain factory feeds a single
 * JavaCurrentPackagePathCollector straight into PathContextCollector together with a
 * JavaDeclarationsContextExtractor. It passes no scorers and uses allContextPicker as the sole
 * picker. The legacy factory wraps that strategy in LegacyContextCollectionStrategyDelegate,
 * adding a name, a description, a pre-score limit and a soft timeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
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
 * Unlike the package-and-imported factory, packageProvider has no default here and must be
 * supplied. There is also no Document type parameter, because documentProvider is taken with a
 * star projection and only handed to ContextCollectionStrategy. No imports provider or regex text
 * search is needed, since no imported-path collector is built. Only commonStrategyConfiguration is
 * read from configuration. The default packageCache is created anew on each call, so two
 * strategies share a cache only when the caller passes the same instance.
 */
public fun <Path> javaPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, *>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    configuration: JavaPackageDeclarationsStrategyConfiguration,
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = JavaCurrentPackagePathCollector(
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            textSearchProviderPlain = textSearchProviderPlain,
            workspaceProvider = workspaceProvider,
            fileSearch = fileSearch,
            packageProvider = packageProvider,
            packageCache = packageCache,
        ),
        contextExtractor = JavaDeclarationsContextExtractor(
            declarationsProvider = declarationsProvider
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
 * javaPackageDeclarationsStrategy; those two are given only to the delegate. Because packageCache
 * is resolved here and then passed on, omitting it creates one cache per legacy strategy.
 * preScoreLimit defaults to Int.MAX_VALUE, so no smaller limit applies unless a caller passes one.
 * softTimeout defaults to 300 milliseconds, the same as in the package-and-imported legacy
 * factory.
 */
@Suppress("LongParameterList")
public fun <Path> legacyJavaPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, *>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configuration: JavaPackageDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = "PackagePublicDeclarations",
    description = "Java declarations from the current package",
    strategy = javaPackageDeclarationsStrategy(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        textSearchProviderPlain = textSearchProviderPlain,
        workspaceProvider = workspaceProvider,
        fileSearch = fileSearch,
        documentProvider = documentProvider,
        declarationsProvider = declarationsProvider,
        packageProvider = packageProvider,
        packageCache = packageCache,
        configuration = configuration,
    ),
    preScoreLimit = preScoreLimit,
    softTimeout = softTimeout,
)
