/*
 * Builds a strategy that ranks whole files by how much their lines overlap with the current
 * document. Paths come only from PathDistancePathCollector, and FullFileExtractor turns each path
 * into a context covering the full file. FileLinesIOUContextScorer gives each context a score, and
 * MetricFilteringSortingPicker reads it under FileLinesIOUKey, so the scorer and the picker key
 * must change together.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * The picker is passed only a threshold and a limit: iouThreshold, then preSortLimit. The same
 * workspaceProvider serves path collection and the strategy, and the same documentProvider serves
 * the extractor, the scorer and the strategy.
 */
fun <Path : Any, Document> intersectionOverUnionStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: IntersectionOverUnionStrategyConfiguration): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = PathDistancePathCollector(
            queriedLanguages = queriedLanguages,
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            workspaceProvider = workspaceProvider,
            configuration = configuration.pathCollectorConfiguration
        ),
        contextExtractor = FullFileExtractor(documentProvider)
    ),
    contextScorers = listOf(FileLinesIOUContextScorer(documentProvider)),
    contextPickers = listOf(
        MetricFilteringSortingPicker(
            FileLinesIOUKey,
            configuration.iouThreshold,
            configuration.preSortLimit
        )
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration
)
