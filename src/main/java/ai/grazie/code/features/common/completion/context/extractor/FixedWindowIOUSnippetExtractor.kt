/*
 * Scores fixed-size line windows of a candidate file against the lines just before the caret. The
 * score is the IoU of their meaningful lines, and only the best window is emitted.
 */
package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.calculateIoU
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.scorer.meaningfulLines
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.FlowCollector

data object FixedWindowIOUKey : MetricKey {
    override val name: String = "FixedWindowIOU"
}

/**
 * The [windowSize]-line window of a file whose line set has the highest IoU with the [windowSize] lines before the
 * caret, scored under [FixedWindowIOUKey].
 */
class FixedWindowIOUSnippetExtractor<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val windowSize: Int,
) : ContextExtractor<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int) {
        val originText = Documents.textByPath(documentProvider, origin) ?: return
        // The offset is clamped into the text. The kept lines include the caret line's part before
        // the caret: windowSize 3 over "a\nb\nc\nd" with the caret at the end gives b, c, d.
        val current = meaningfulLines(originText.substring(0, offset.coerceIn(0, originText.length)).lines().takeLast(windowSize))
        val lines = (Documents.textByPath(documentProvider, path.path) ?: return).lines()
        // With 5 lines and windowSize 3 the starts are 0, 1 and 2, all full windows. A file
        // shorter than windowSize yields a single window holding the whole file.
        val best = (0..maxOf(0, lines.size - windowSize))
            .map { start -> lines.subList(start, minOf(start + windowSize, lines.size)) }
            .map { window -> window to calculateIoU(meaningfulLines(window), current) }
            .filterNot { it.second.isNaN() }
            .maxByOrNull { it.second } ?: return
        // The window's lines are joined back with '\n'.
        emit(CollectedContext(path.path, best.first.joinToString("\n"), "Snippet", mapOf(FixedWindowIOUKey to best.second)))
    }
}
