package ai.grazie.code.activity.jvm

import ai.grazie.code.activity.model.EditorActivityProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import java.io.File

/**
 * Recent files read from `<mockDataDir>/recent_files.txt`: one path a line, most recent first, blank and `#` lines
 * ignored; each path is normalised. No directory or no file means no activity.
 */
class JVMEditorActivityProvider(private val mockDataDir: File?) : EditorActivityProvider<File> {
    override suspend fun recentFiles(workspaceRoot: File?): Flow<File> {
        // A null directory or a missing file gives an empty flow.
        val file = mockDataDir?.resolve("recent_files.txt")?.takeIf { it.isFile } ?: return emptyFlow()
        return file.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line -> (File(line).takeIf { it.isAbsolute } ?: workspaceRoot?.resolve(line))?.normalize() }
            .asFlow()
    }
}
