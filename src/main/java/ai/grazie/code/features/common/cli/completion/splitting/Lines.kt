/*
 * Line-geometry helpers for choosing cut offsets. buildLineBounds maps each non-blank line's
 * trimmed start to its trimmed end in a TreeMap, which isInsideLine queries; the other functions
 * move offsets across line breaks or check whether two offsets share a line.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.features.common.trimEnd
import ai.grazie.code.features.common.trimStart
import ai.grazie.code.files.model.Documents
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

internal fun buildLineBounds(text: String): TreeMap<Int, Int> =
    Documents.lineRanges(text)
        .map { it.trimStart(text) }
        .map { it.trimEnd(text) }
        .filter { Documents.isNotBlank(it, text) }
        .associateTo(TreeMap()) { it.start to it.endExclusive }

/**
 * True only when offset lies strictly after a trimmed line start and before its end; e.g. bounds
 * {4→10}: offsets 4 and 10 give false, 7 gives true.
 */
internal fun isInsideLine(
    offset: Int,
    bounds: TreeMap<Int, Int>,
): Boolean = bounds.lowerEntry(offset)?.let { offset < it.value } == true

internal fun advanceThroughLineBreaksIfEnabled(
    offset: Int,
    text: String,
    fastForwardNewlines: Boolean,
): Int = when {
    fastForwardNewlines -> advanceThroughLineBreaks(offset, text)
    else -> offset
}

private fun advanceThroughLineBreaks(offset: Int, text: String): Int {
    var result = offset
    while (result < text.length && Documents.isLineBreak(text[result])) result++
    return result
}

internal fun advanceBackThroughLineBreaks(
    offset: Int,
    text: String,
): Int {
    var result = offset
    while (result > 0 && Documents.isLineBreak(text[result - 1])) result--
    return result
}

internal fun onTheSameLine(
    offset1: Int,
    offset2: Int,
    text: String,
): Boolean {
    val start = min(offset1, offset2)
    val end = max(offset1, offset2)
    // Only '\n' is checked, so offsets separated by any other character count as the same line;
    // equal offsets give true.
    for (i in start until end) {
        if (text[i] == '\n') return false
    }

    return true
}
