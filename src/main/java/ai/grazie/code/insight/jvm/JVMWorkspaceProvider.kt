package ai.grazie.code.insight.jvm

import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import java.io.File

/**
 * A workspace of [roots]; a path is excluded when a directory name on it (below its root) fully matches
 * [dirsToIgnore]. With no roots, every path not excluded is part of the project.
 */
class JVMWorkspaceProvider(private val roots: Set<File>, private val dirsToIgnore: Regex? = null) : WorkspaceProvider<File> {
    /**
     * Keyed by the normalized absolute path but mapped to the root as given, so callers get back
     * the File they passed in.
     */
    private val normalizedRoots = roots.associateBy { it.absoluteFile.normalize() }

    override suspend fun findWorkspaceRoot(path: File): File? {
        val target = path.absoluteFile.normalize()
        // With nested roots the deepest one wins, chosen by the longest path.
        return normalizedRoots.keys.filter { target.startsWith(it) }.maxByOrNull { it.path.length }?.let { normalizedRoots[it] }
    }

    override suspend fun workspaceRoots(): Flow<File> = roots.asFlow()

    override suspend fun isExcluded(path: File): Boolean {
        val regex = dirsToIgnore ?: return false
        val target = path.absoluteFile.normalize()
        // A path outside every root is checked on all its names from the filesystem root.
        val below = findWorkspaceRoot(target)?.let { target.relativeTo(it.absoluteFile.normalize()) } ?: target
        val names = below.toPath().map { it.toString() }.filter { it.isNotEmpty() }
        // A file's own name is never checked, only the directories that hold it.
        val dirNames = if (target.isDirectory) names else names.dropLast(1)
        return dirNames.any { regex.matches(it) }
    }

    override suspend fun isPartOfTheProject(path: File): Boolean =
        (roots.isEmpty() || findWorkspaceRoot(path) != null) && !isExcluded(path)
}
