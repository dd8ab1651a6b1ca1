/*
 * Assembles a ContextCollectionStrategy whose collector gathers paths with
 * CurrentDirectoryFilesPathCollector and turns each one into context with FullFileExtractor, using
 * no scorers and allContextPicker as the only picker. The same workspaceProvider feeds both the
 * path collector and the strategy's exclusion filter. The same documentProvider serves both
 * extraction and the strategy's current-file length check.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.CurrentDirectoryFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * Document is used only to type documentProvider, so the returned strategy is generic over Path
 * alone.
 */
fun <Path, Document> directoryStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: DirectoryStrategyConfiguration
): ContextCollectionStrategy<Path> {
    // The configuration is split here: pathCollectorConfiguration tunes path selection, while
    // commonStrategyConfiguration sets the current-file length limit that is checked before any
    // collection.
    return ContextCollectionStrategy(
        contextCollector = PathContextCollector(
            pathCollector = CurrentDirectoryFilesPathCollector(
                queriedLanguages,
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                workspaceProvider,
                configuration.pathCollectorConfiguration
            ),
            contextExtractor = FullFileExtractor(documentProvider)
        ),
        contextScorers = listOf(),
        contextPickers = listOf(allContextPicker()),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration
    )
}
