/*
 * Searches workspace files line by line for a query, either as plain text or as a regex. Both
 * classes pass a matcher into one private search, which walks the workspace, reads each regular
 * file and emits an occurrence at the file offset of the first match on each line. The walk and
 * the reads run on the IO dispatcher.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.jvm.walkWorkspace
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.File

/**
 * Text search over the regular files under the workspace roots (excluded directories skipped), one
 * [TextSearchProvider.Occurrence] per matching line.
 */
object JVMTextSearchProvider {
    class Plain(private val workspace: WorkspaceProvider<File>) : TextSearchProvider.Plain<File> {
        override suspend fun searchEverywhere(query: String): Flow<TextSearchProvider.Occurrence<File>> =
            search(workspace) { line -> line.indexOf(query).takeIf { it >= 0 } }
    }

    class Regex(private val workspace: WorkspaceProvider<File>) : TextSearchProvider.Regex<File> {
        override suspend fun searchEverywhere(query: String): Flow<TextSearchProvider.Occurrence<File>> {
            // The pattern is compiled once per search, and an invalid pattern throws here, before
            // any file is read.
            val regex = kotlin.text.Regex(query)
            // Only the first match on each line counts, and a match cannot span lines.
            return search(workspace) { line -> regex.find(line)?.range?.first }
        }
    }

    private fun search(
        workspace: WorkspaceProvider<File>,
        matchIn: (CharSequence) -> Int?,
    ): Flow<TextSearchProvider.Occurrence<File>> = flow {
        walkWorkspace(workspace, JVMFileSystemProvider.Select).collect { file ->
            if (!file.isFile) return@collect
            // A file whose read fails is skipped rather than ending the whole search.
            val text = runCatching { file.readText() }.getOrNull() ?: return@collect
            for (line in Documents.lineRanges(text)) {
                // Each line range keeps its terminator. The index is relative to the line, so a
                // match at 3 on a line starting at offset 40 is reported at 43.
                val index = matchIn(text.subSequence(line.start, line.endExclusive)) ?: continue
                emit(TextSearchProvider.Occurrence(file, line.start + index))
            }
        }
    }.flowOn(Dispatchers.IO)
}
