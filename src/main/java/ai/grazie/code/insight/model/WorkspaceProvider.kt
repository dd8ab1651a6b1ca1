package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/**
 * The roots of a workspace and what is excluded from it.
 */
interface WorkspaceProvider<P> {
    suspend fun findWorkspaceRoot(path: P): P?

    suspend fun workspaceRoots(): Flow<P>

    /**
     * By default nothing is excluded.
     */
    suspend fun isExcluded(path: P): Boolean = false

    /**
     * By default a path outside every root is not part of the project; the JVM provider instead
     * accepts any path when it has no roots.
     */
    suspend fun isPartOfTheProject(path: P): Boolean = findWorkspaceRoot(path) != null && !isExcluded(path)

    /**
     * Finds paths whose name without extension is the last component and whose parent directories end with the
     * preceding ones; at most `limit`, may over-match.
     */
    interface FileSearch<P> {
        suspend fun searchFiles(components: List<String>, type: Type, limit: Int): Flow<P>

        enum class Type { Files, Directories, FilesAndDirectories }
    }
}
