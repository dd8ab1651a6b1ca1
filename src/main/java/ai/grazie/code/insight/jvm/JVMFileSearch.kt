/*
 * Searches the workspace for paths by name. walkWorkspace streams every path below each root and
 * skips excluded directories. searchFiles keeps the paths of the requested kind whose name and
 * parent components match, and stops after limit results; the work runs on the IO dispatcher.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.take
import java.io.File

/**
 * Walks the workspace roots (excluded directories skipped) for paths matching the searched components.
 */
class JVMFileSearch(
    private val workspaceProvider: WorkspaceProvider<File>,
    private val filesystemSelectProvider: FileSystemProvider.Select<File>,
    filesystemReadProvider: FileSystemProvider.Read<File>,
) : WorkspaceProvider.FileSearch<File> {
    /**
     * For components [src, main, Foo], a match is named Foo without its extension and its parent's
     * components end with src, main; a single component puts no constraint on the parent beyond
     * its existing.
     */
    override suspend fun searchFiles(components: List<String>, type: WorkspaceProvider.FileSearch.Type, limit: Int): Flow<File> {
        val name = components.lastOrNull()
        // An empty list or a non-positive limit returns at once without walking.
        if (name == null || limit <= 0) return emptyFlow()
        val parents = components.dropLast(1)
        return walkWorkspace(workspaceProvider, filesystemSelectProvider)
            .filter { file ->
                when (type) {
                    WorkspaceProvider.FileSearch.Type.Files -> file.isFile
                    WorkspaceProvider.FileSearch.Type.Directories -> file.isDirectory
                    WorkspaceProvider.FileSearch.Type.FilesAndDirectories -> true
                } && filesystemSelectProvider.nameWithoutExtension(file) == name &&
                    filesystemSelectProvider.parent(file)
                        ?.let { filesystemSelectProvider.pathComponents(it).takeLast(parents.size) == parents } == true
            }
            .take(limit)
            .flowOn(Dispatchers.IO)
    }
}

/**
 * Every path under the workspace roots, depth first in name order, without descending into excluded directories.
 */
internal fun walkWorkspace(workspace: WorkspaceProvider<File>, select: FileSystemProvider.Select<File>): Flow<File> = flow {
    workspace.workspaceRoots().collect { root ->
        val stack = ArrayDeque(listOf(root))
        while (stack.isNotEmpty()) {
            val file = stack.removeLast()
            val isDirectory = select.isDirectory(file)
            // The root itself is neither emitted nor checked for exclusion.
            if (file != root) {
                // Skipping an excluded directory here also drops its whole subtree, since its
                // children are never pushed; files are not tested for exclusion.
                if (isDirectory && workspace.isExcluded(file)) continue
                emit(file)
            }
            if (isDirectory) {
                val children = ArrayList<File>()
                select.children(file).collect { children.add(it) }
                // Pushing in reverse makes the first child pop first, so siblings are visited in
                // the order the provider lists them.
                stack.addAll(children.asReversed())
            }
        }
    }
}
