/*
 * Builds the Python completion strategy that supplies declarations from the modules and packages
 * the current file imports, plus a legacy wrapper around it. The main factory wires a
 * PathContextCollector to a PythonImportsPathCollector and a PythonDeclarationsContextExtractor,
 * then adds one line-overlap scorer and a picker that filters and sorts by that overlap metric.
 * The legacy factory builds the same strategy and wraps it in a
 * LegacyContextCollectionStrategyDelegate with a name, a description and limits. Every setting
 * comes from one configuration object, which is split into the path-collector part and the common
 * part.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.extractor.PythonDeclarationsContextExtractor
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * The import search results are cached per qualified name in searchCache. The default argument is
 * evaluated on each call that omits it, so every such strategy gets its own fresh cache. Pass one
 * shared instance to reuse lookups across strategies. Each provider is handed through unchanged;
 * workspaceProvider and documentProvider reach both the path collector or scorer and the strategy
 * itself.
 */
fun <Path : Any, Document : Any> pythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    configuration: PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = PythonImportsPathCollector(
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            workspaceProvider = workspaceProvider,
            fileSearchAPI = fileSearchAPI,
            importsProvider = importsProvider,
            searchCache = searchCache,
            configuration = configuration.pathCollectorConfiguration
        ),
        contextExtractor = PythonDeclarationsContextExtractor(
            declarationsProvider = declarationsProvider,
            declarationOptions = configuration.declarationOptions
        )
    ),
    contextScorers = listOf(
        FileLinesIOUContextScorer(documentProvider, forContinuation = true)
    ),
    contextPickers = listOf(
        MetricFilteringSortingPicker(metricKey = FileLinesIOUKey)
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration
)

/**
 * The annotation silences deprecation warnings inside this function only. preScoreLimit defaults
 * to Int.MAX_VALUE, so the caller sets no cap unless it chooses one. softTimeout defaults to 300
 * ms. Both values go only to the delegate; the wrapped strategy never sees them.
 */
@Suppress("DEPRECATION")
fun <Path : Any, Document : Any> legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configuration: PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> {
    // The arguments are passed by position, so they must stay in the inner factory's parameter
    // order. searchCache is passed explicitly, so the delegate and the inner strategy share the
    // single cache created by this call's default.
    val strategy = pythonImportedModulesAndPackagesDeclarationsStrategy(
        languageProvider, fileSystemProviderSelect, fileSystemProviderRead,
        documentProvider, workspaceProvider, fileSearchAPI,
        importsProvider, declarationsProvider, searchCache,
        configuration
    )

    // The name and description strings are fixed here and are the same for every strategy this
    // factory builds.
    return LegacyContextCollectionStrategyDelegate(
        name = "ImportedModulesAndPackagesDeclarations",
        description = "Python declarations from the imported modules and packages",
        strategy = strategy,

        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout
    )
}
