package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileTFIDFContextScorer
import ai.grazie.code.features.common.completion.context.scorer.TFIDFKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * Creates a context collection strategy for collecting repository files by their TF-IDF score.
 *
 * @property queriedLanguages Languages of files to be collected
 * @property languageProvider Used for identifying the language of files in the workspace
 * @property workspaceProvider Used for obtaining paths of files in the workspace
 * @property documentProvider Used for reading files in the workspace
 * @property fileSystemProviderSelect Used for collecting paths of files in the workspace
 * @property fileSystemProviderRead Used for reading files present in the workspace
 * @property configuration The configuration of the strategy
 */
fun <Path, Document> tfidfStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: TFIDFStrategyConfiguration
) = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = PathDistancePathCollector(
            queriedLanguages = queriedLanguages,
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            workspaceProvider = workspaceProvider,
            configuration = configuration.pathCollectorConfiguration
        ),
        contextExtractor = FullFileExtractor(documentProvider = documentProvider),
    ),
    contextScorers = listOf(
        FileTFIDFContextScorer(documentProvider = documentProvider)
    ),
    contextPickers = listOf(
        MetricFilteringSortingPicker(
            metricKey = TFIDFKey,
            threshold = configuration.tfidfThreshold,
            preSortLimit = configuration.preSortLimit
        )
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration
)
