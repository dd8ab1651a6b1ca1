/*
 * Per-item scorer working on encoder token ids. The last chunkSize lines before the caret are
 * encoded once per origin and offset. Each context's first chunkSize lines are encoded and
 * compared with them by intersection over union.
 */
package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.calculateIoU
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.model.nlp.encoder.TextEncoder

data object FullLineRagKey : MetricKey {
    override val name: String = "FullLineRag"
}

/**
 * IoU of the token-id sets of a chunk (its first [chunkSize] lines) and of the last [chunkSize] lines before the caret.
 */
class FullLineRagContextScorer<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val textEncoder: TextEncoder,
    private val chunkSize: Int,
) : PerItemContextScorer<Path> {
    /**
     * lines() keeps the partial line at the caret, even when it is empty. For example, with
     * chunkSize 2, text "a\nb\nc" and offset 4, the cut is "a\nb\n", its lines are a, b and "",
     * and the encoded window is "b\n".
     */
    private val originTokens = OriginValue<Path, Set<Int>?> { origin, offset ->
        Documents.textByPath(documentProvider, origin)
            ?.let { it.substring(0, offset.coerceIn(0, it.length)).lines().takeLast(chunkSize) }
            ?.let { textEncoder.encode(it.joinToString("\n")).toSet() }
    }

    override suspend fun score(context: CollectedContext<Path>, origin: ContextPath<Path>, offset: Int): CollectedContext<Path> {
        // An unreadable origin returns the context unchanged, without the metric.
        val tokens = originTokens.get(origin.path, offset) ?: return context
        val chunk = context.text.lines().take(chunkSize).joinToString("\n")
        // Both sides are reduced to sets, so repeated tokens and token order do not count.
        val iou = calculateIoU(textEncoder.encode(chunk).toSet(), tokens)
        // A NaN IoU is stored as 0.0, so the metric is always a number.
        return context.withMetric(FullLineRagKey, if (iou.isNaN()) 0.0 else iou)
    }
}
