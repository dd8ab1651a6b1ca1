package ai.grazie.code.activity.model

import kotlinx.coroutines.flow.Flow

/**
 * Recent editor visits.
 */
interface EditorActivityProvider<P> {
    /** Recently opened files, most recent first; relative entries are resolved against [workspaceRoot]. */
    suspend fun recentFiles(workspaceRoot: P?): Flow<P>
}
