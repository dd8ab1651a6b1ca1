/*
 * Path collector that turns the editor's recent-file list for the origin's workspace into context
 * paths, in the order that list gives them.
 */
package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits the files recently visited in the origin's workspace, most recent first.
 */
class RecentFilesPathCollector<Path>(
    private val queriedLanguages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val configuration: PathCollector.Configuration,
) : PathCollector<Path> {
    /**
     * The origin is used twice: to find the workspace root whose recent-files history is read, and
     * again by the shared contextFiles step, which is also given the queried languages, the
     * providers and the size configuration to decide which recent files become context paths.
     */
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        // emitAll forwards each path as the recent-files flow produces it, so a downstream
        // collector that stops early also stops the read.
        emitAll(
            editorActivityProvider.recentFiles(workspaceProvider.findWorkspaceRoot(origin))
                .contextFiles(origin, queriedLanguages, languageProvider, fileSystemProviderRead, workspaceProvider, configuration)
        )
    }
}
