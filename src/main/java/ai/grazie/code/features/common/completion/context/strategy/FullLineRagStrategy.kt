/*
 * Builds a context collection strategy that gathers candidate file paths, cuts their contents into
 * chunks, scores the chunks with a text encoder and keeps the best few. Up to three path
 * collectors are merged into one aggregated collector. That collector and
 * FullLineRagContextExtractor form a PathContextCollector, and the returned
 * ContextCollectionStrategy runs FullLineRagContextScorer and then MetricFilteringSortingPicker
 * over what is collected. Every setting comes from one FullLineRagStrategyConfiguration, and the
 * same documentProvider instance is shared by the extractor, the scorer and the strategy.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullLineRagContextExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.CurrentPathCollector
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.RecentFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FullLineRagKey
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

fun <Path : Any, Document> fullLineRagStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textEncoder: TextEncoder,
    configuration: FullLineRagStrategyConfiguration
): ContextCollectionStrategy<Path> {
    // CurrentPathCollector joins only when fromTheSameFile is true: otherwise takeIf yields null
    // and filterNotNull drops it, so the aggregator gets two or three collectors. Both remaining
    // collectors share the same pathCollectorConfiguration, which carries only fileSizeLimit, and
    // pathCollectorConcurrency (default -1) goes to the aggregator unchanged.
    val collector: PathCollector<Path> = sequenceOf(
        CurrentPathCollector<Path>().takeIf { configuration.fromTheSameFile },
        RecentFilesPathCollector(
            queriedLanguages, languageProvider, workspaceProvider,
            editorActivityProvider, fileSystemProviderRead, configuration.pathCollectorConfiguration
        ),
        PathDistancePathCollector(
            queriedLanguages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead,
            workspaceProvider, configuration.pathCollectorConfiguration
        )
    )
        .filterNotNull()
        .toList()
        .let { AggregatedPathCollector(it, configuration.pathCollectorConcurrency) }

    // The extractor gets chunkSize, chunkStride, dropLast and chunkContinuationSize, so by default
    // chunks of 8 with stride 8.
    val pathContextCollector = PathContextCollector(
        pathCollector = collector,
        contextExtractor = FullLineRagContextExtractor(configuration.extractorConfiguration, documentProvider),
    )

    // The scorer receives the same chunkSize as the extractor, so changing that one setting
    // affects both.
    val contextScorers = listOf(
        FullLineRagContextScorer(documentProvider, textEncoder, configuration.chunkSize)
    )

    // The picker reads scores stored under FullLineRagKey, so it must stay paired with
    // FullLineRagContextScorer. With defaults it is given threshold 0.1, 1024 chunks to retrieve
    // and 2 as the final chunk count.
    val contextPickers = listOf(
        MetricFilteringSortingPicker(
            FullLineRagKey,
            configuration.chunksFilterThreshold,
            configuration.maxChunksToRetrieve,
            configuration.maxChunksNumber
        )
    )

    // Of the general settings, only currentFileLengthLimit reaches the shared strategy
    // configuration.
    return ContextCollectionStrategy(
        contextCollector = pathContextCollector,
        contextScorers = contextScorers,
        contextPickers = contextPickers,
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration
    )
}
