package ai.grazie.code.features.common

import ai.grazie.text.TextRange

/**
 * True when the line holding offset (offset == length means the last line) has a non-whitespace
 * character.
 */
fun String.containingLineIsNotBlank(offset: Int): Boolean {
    // Searching from offset - 1 keeps a line break sitting at offset in this line: in "ab\ncd",
    // offset 2 gives start 0 and end 2, so the line is "ab".
    val start = lastIndexOf('\n', offset - 1) + 1
    // With no later line break, the line runs to the end of the text.
    val end = indexOf('\n', offset).takeIf { it >= 0 } ?: length
    return (start until end).any { !this[it].isWhitespace() }
}

/**
 * Moves the start forward past whitespace, line breaks included, never beyond the end.
 */
fun TextRange.trimStart(text: String): TextRange {
    var newStart = start
    while (newStart < endExclusive && text[newStart].isWhitespace()) newStart++
    return TextRange(newStart, endExclusive)
}

/**
 * Moves the end back past whitespace, line breaks included, never before the start.
 */
fun TextRange.trimEnd(text: String): TextRange {
    var newEnd = endExclusive
    while (newEnd > start && text[newEnd - 1].isWhitespace()) newEnd--
    return TextRange(start, newEnd)
}
