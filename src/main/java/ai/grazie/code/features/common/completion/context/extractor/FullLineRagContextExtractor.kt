/*
 * Cuts a candidate file's lines into overlapping chunks, and each chunk is emitted as a context.
 * In the origin file only complete lines before the caret line are used.
 */
package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cuts a file into chunks of [Configuration.chunkSize] lines every [Configuration.chunkStride] lines, each followed by
 * its next [Configuration.chunkContinuationSize] lines. In the origin file only the lines before the caret line count.
 */
class FullLineRagContextExtractor<Path, Document>(
    private val configuration: Configuration,
    private val documentProvider: DocumentProvider<Path, Document>,
) : ContextExtractor<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int) {
        val text = Documents.textByPath(documentProvider, path.path) ?: return
        val lines = if (path.path == origin) {
            // `dropLast(1)` removes the caret's partial line. Example: "a\nb\ncd" with offset 5
            // gives "a\nb\nc", whose lines a, b, c become a, b. An empty prefix leaves no lines.
            text.substring(0, offset.coerceIn(0, text.length)).lines().dropLast(1)
        } else {
            text.lines()
        }
        with(configuration) {
            // Kotlin's `step` throws on a stride of 0 or less.
            for (start in lines.indices step chunkStride) {
                val end = start + chunkSize
                // With `dropLast`, a chunk shorter than `chunkSize` is never emitted.
                if (dropLast && end > lines.size) break
                val chunk = lines.subList(start, minOf(end, lines.size)) + lines.drop(end).take(chunkContinuationSize)
                emit(CollectedContext(path.path, chunk.joinToString("\n"), CONTEXT_TYPE))
                // Once a chunk reaches the last line, later starts would only repeat its tail, so
                // the loop ends.
                if (end >= lines.size) break
            }
        }
    }

    /**
     * `chunkSize` and `chunkStride` count lines, and `chunkContinuationSize` is how many extra
     * lines follow each chunk.
     */
    data class Configuration(val chunkSize: Int, val chunkStride: Int, val dropLast: Boolean, val chunkContinuationSize: Int)

    companion object {
        const val CONTEXT_TYPE = "FullLineRagChunk"
    }
}
