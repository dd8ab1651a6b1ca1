package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUKey
import ai.grazie.code.features.common.completion.context.extractor.FixedWindowIOUSnippetExtractor
import ai.grazie.code.features.common.completion.context.path.RecentFilesPathCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * Creates a context collection strategy for collecting snippets from repository files recently
 * visited by the user. The snippets are compared to a "current snippet" around the completion position
 * by using IOU metric. Only file snippets with high enough IOU to the current snippet are included in
 * the completion context.
 *
 * @property queriedLanguages Languages of files to be collected
 * @property languageProvider Used for identifying the language of files in the workspace
 * @property workspaceProvider Used for obtaining paths of files in the workspace
 * @property editorActivityProvider Used for obtaining user's recent file visits
 * @property documentProvider Used for reading files in the workspace
 * @property fileSystemProviderRead Used for reading files present in the workspace
 * @property configuration The configuration of the strategy
 */
fun <Path, Document> recentFilesSnippetsStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    configuration: RecentFilesSnippetsStrategyConfiguration
) = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = RecentFilesPathCollector(
            queriedLanguages = queriedLanguages,
            languageProvider = languageProvider,
            workspaceProvider = workspaceProvider,
            editorActivityProvider = editorActivityProvider,
            fileSystemProviderRead = fileSystemProviderRead,
            configuration = configuration.pathCollectorConfiguration,
        ),
        contextExtractor = FixedWindowIOUSnippetExtractor(
            documentProvider = documentProvider,
            windowSize = configuration.iouWindowSize,
        )
    ),
    contextScorers = emptyList(),
    contextPickers = listOf(
        MetricFilteringSortingPicker(
            metricKey = FixedWindowIOUKey,
            threshold = configuration.iouThreshold,
            preSortLimit = configuration.preSortLimit
        )
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration
)
