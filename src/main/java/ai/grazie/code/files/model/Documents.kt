package ai.grazie.code.files.model

import ai.grazie.text.TextRange

/**
 * Text helpers over a document's characters.
 */
object Documents {
    suspend fun <P, D> charsByPath(provider: DocumentProvider<P, D>, path: P): CharSequence? = provider.charsByPath(path)

    suspend fun <P, D> textByPath(provider: DocumentProvider<P, D>, path: P): String? = charsByPath(provider, path)?.toString()

    /**
     * The lines of [text] from the one holding [offset] on; each range keeps its terminator (`\n`, `\r\n` or `\r`).
     * With [includeLastEmpty], the empty line after a final terminator (or of an empty text) is included.
     */
    fun lineRanges(text: CharSequence, includeLastEmpty: Boolean = false, offset: Int = 0): Sequence<TextRange> = sequence {
        var start = offset.coerceIn(0, text.length)
        // Steps back to the start of the line, so an offset in mid-line still yields that whole
        // line.
        while (start > 0 && !isLineBreak(text[start - 1])) start--
        while (start < text.length) {
            var end = start
            while (end < text.length && !isLineBreak(text[end])) end++
            if (end < text.length) end += if (text[end] == '\r' && end + 1 < text.length && text[end + 1] == '\n') 2 else 1
            yield(TextRange(start, end))
            start = end
        }
        // For "a\n" this adds the empty range 2..2; for an empty text it adds 0..0.
        if (includeLastEmpty && (text.isEmpty() || isLineBreak(text[text.length - 1]))) yield(TextRange(text.length, text.length))
    }

    fun isNotBlank(range: TextRange, text: CharSequence): Boolean =
        (range.start until range.endExclusive).any { !text[it].isWhitespace() }

    fun isLineBreak(c: Char): Boolean = c == '\n' || c == '\r'

    /**
     * End of the line holding [offset], terminator excluded; with [fastForwardNewlines], moved past the line breaks
     * that follow.
     */
    fun getCurrentLineEndExclusive(text: CharSequence, offset: Int, fastForwardNewlines: Boolean): Int {
        var end = offset
        // In "ab\r\n\ncd" from 0 the end is 2; with fastForwardNewlines it is 5, past every
        // following break.
        while (end < text.length && !isLineBreak(text[end])) end++
        if (fastForwardNewlines) while (end < text.length && isLineBreak(text[end])) end++
        return end
    }
}
