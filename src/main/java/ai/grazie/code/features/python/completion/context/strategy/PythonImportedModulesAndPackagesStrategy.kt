/*
 * Builds the context-collection strategy that gathers Python files reached through the current
 * file's imports, and a legacy wrapper around it. Paths come from PythonImportsPathCollector, and
 * FullFileExtractor turns each path into whole-file context through the document provider. The
 * candidates are scored with FileLinesIOUContextScorer and picked by MetricFilteringSortingPicker,
 * which uses the FileLinesIOUKey metric. The legacy factory calls the main factory and wraps its
 * result, so both variants share the same collector, scorer and picker chain.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Assembles the collection pipeline. The collector is built first and finds the paths, the scorers
 * run over what it produces, and the pickers filter and sort by that score. Kotlin evaluates the
 * default searchCache on every call that omits it, so each such call gets its own cache. A caller
 * must pass one instance to two strategies if they are to share cached lookups of imported
 * qualified names.
 */
fun <Path, Document> pythonImportedModulesAndPackagesStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> =
        Caching.suspendable(500, 60000),
    configuration: PythonImportedModulesAndPackagesStrategyConfiguration
): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy(
        PathContextCollector(
            PythonImportsPathCollector(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                workspaceProvider,
                fileSearchAPI,

                importsProvider,

                searchCache,
                configuration.pathCollectorConfiguration,
            ),
            FullFileExtractor(documentProvider)
        ),
        contextScorers = listOf(
            FileLinesIOUContextScorer(documentProvider)
        ),
        contextPickers = listOf(
            MetricFilteringSortingPicker(FileLinesIOUKey)
        ),
        workspaceProvider,
        documentProvider,

        configuration.commonStrategyConfiguration
    )

/**
 * Takes the same inputs as pythonImportedModulesAndPackagesStrategy plus preScoreLimit and
 * softTimeout. By default preScoreLimit is Int.MAX_VALUE and softTimeout is 300 milliseconds.
 */
fun <Path, Document> legacyPythonImportedModulesAndPackagesStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<Path>> =
        Caching.suspendable(500, 60000),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.toDuration(DurationUnit.MILLISECONDS),
    configuration: PythonImportedModulesAndPackagesStrategyConfiguration
): LegacyContextCollectionStrategy<Path> {
    // preScoreLimit and softTimeout are not passed in here. They reach only the delegate below,
    // while the inner strategy takes its limits from configuration.commonStrategyConfiguration.
    val strategy = pythonImportedModulesAndPackagesStrategy(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        documentProvider,
        workspaceProvider,
        fileSearchAPI,
        importsProvider,
        searchCache,
        configuration
    )
    // The first string is the strategy's name and the second is a readable description, both
    // handed to the delegate together with the inner strategy.
    return LegacyContextCollectionStrategyDelegate(
        "ImportedModulesAndPackages",
        "Python files from the imported modules and packages",
        strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout
    )
}
