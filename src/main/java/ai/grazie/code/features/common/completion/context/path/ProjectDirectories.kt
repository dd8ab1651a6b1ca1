/*
 * Breadth-first walk of the project's directories as a cold flow. The seed directories are queued
 * first. Each directory taken off the queue is emitted, and then its subdirectories and its parent
 * are queued, so the walk spreads both down and up the tree.
 */
package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow

/**
 * Walks the project's directories breadth-first from [dirs] over children and parents, each directory once, so
 * nearer directories come first.
 */
suspend fun <Path> traverseAllProjectDirectoriesFrom(
    dirs: List<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
): Flow<Path> = flow {
    val seen = HashSet<Path>()
    val queue = ArrayDeque<Path>()
    suspend fun visit(dir: Path?) {
        // A directory is marked seen when it is queued, not when it is emitted, so one reached
        // both as a child and as a parent is queued only once. Null parents and directories
        // outside the project are never queued, which stops the upward climb.
        if (dir != null && dir !in seen && workspaceProvider.isPartOfTheProject(dir)) {
            seen.add(dir)
            queue.addLast(dir)
        }
    }
    dirs.forEach { visit(it) }
    while (queue.isNotEmpty()) {
        val dir = queue.removeFirst()
        // Emitting before listing the children means a collector that stops early also skips the
        // remaining directory listings.
        emit(dir)
        fileSystemProviderSelect.children(dir).filter { fileSystemProviderSelect.isDirectory(it) }.collect { visit(it) }
        visit(fileSystemProviderSelect.parent(dir))
    }
}
