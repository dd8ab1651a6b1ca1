/*
 * Per-item scorer that adds a line-overlap metric. The origin's set of meaningful lines is
 * computed once per origin and offset, and each context's own line set is compared with it by
 * intersection over union.
 */
package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.calculateIoU
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents

data object FileLinesIOUKey : MetricKey {
    override val name: String = "FileLinesIOU"
}

/**
 * IoU of the sets of trimmed non-blank lines of a context and of the origin (with [forContinuation], of the origin's
 * text before the caret).
 */
class FileLinesIOUContextScorer<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val forContinuation: Boolean = false,
) : PerItemContextScorer<Path> {
    /**
     * With forContinuation the offset is clamped into 0..length: an offset past the end takes the
     * whole text, and 0 or a negative offset leaves no origin lines at all.
     */
    private val originLines = OriginValue<Path, Set<String>?> { origin, offset ->
        Documents.textByPath(documentProvider, origin)
            ?.let { if (forContinuation) it.substring(0, offset.coerceIn(0, it.length)) else it }
            ?.let { meaningfulLines(it.lines()) }
    }

    override suspend fun score(context: CollectedContext<Path>, origin: ContextPath<Path>, offset: Int): CollectedContext<Path> {
        // An unreadable origin returns the context unchanged, without the metric, rather than
        // scoring it zero.
        val lines = originLines.get(origin.path, offset) ?: return context
        val iou = calculateIoU(meaningfulLines(context.text.lines()), lines)
        // A NaN from calculateIoU is stored as 0.0, so the stored metric is always a number.
        return context.withMetric(FileLinesIOUKey, if (iou.isNaN()) 0.0 else iou)
    }
}
