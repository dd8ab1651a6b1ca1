package ai.grazie.code.features.python.completion.providers

/**
 * A logical line of Python code: the indentation of its first physical line and its text, comments dropped,
 * bracketed and backslash continuations joined with a space.
 */
internal class PythonLogicalLine(val indent: Int, val text: String)

internal fun pythonLogicalLines(text: CharSequence): List<PythonLogicalLine> {
    val lines = ArrayList<PythonLogicalLine>()
    val current = StringBuilder()
    var indent = 0
    var depth = 0
    var quote: String? = null
    fun endLine() {
        if (current.isNotBlank()) lines.add(PythonLogicalLine(indent, current.toString().trim()))
        current.clear()
        indent = 0
    }
    var i = 0
    while (i < text.length) {
        val c = text[i]
        val q = quote
        when {
            // An escape inside a string is copied as a pair, so `\"` does not close the string.
            q != null && c == '\\' && i + 1 < text.length -> current.append(c).append(text[++i])
            // The closing delimiter must equal the opening one, whether one quote or three.
            q != null && text.startsWith(q, i) -> current.append(q).also { i += q.length - 1; quote = null }
            // An unterminated one-line string ends with its line
            q != null && q.length == 1 && c == '\n' -> { quote = null; endLine() }
            q != null -> current.append(c)
            // Indentation is only counted before any text, one per space or tab, so a tab and a
            // space both add 1.
            current.isEmpty() && (c == ' ' || c == '\t') -> indent++
            c == '#' -> while (i + 1 < text.length && text[i + 1] != '\n' && text[i + 1] != '\r') i++
            c == '"' || c == '\'' -> {
                // `""` opens and then closes a one-char string; only three equal quotes open a
                // triple-quoted string.
                val opening = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                current.append(opening)
                i += opening.length - 1
                quote = opening
            }
            // For CRLF the \r ends the line; the \n then meets an empty buffer and adds nothing.
            c == '\n' || c == '\r' || c == '\\' && (text.startsWith("\n", i + 1) || text.startsWith("\r", i + 1)) ->
                if (depth > 0 || c == '\\') {
                    // A continuation: one space for the line break and the next line's indentation
                    current.append(' ')
                    // Whitespace and blank lines after the break are skipped, so `f(a,\n\n    b)`
                    // becomes `f(a, b)`.
                    while (i + 1 < text.length && text[i + 1] in " \t\r\n") i++
                } else {
                    endLine()
                }
            else -> {
                if (c in "([{") depth++
                if (c in ")]}") depth = maxOf(0, depth - 1)
                current.append(c)
            }
        }
        i++
    }
    /**
     * Flushes a last line that has no trailing newline.
     */
    endLine()
    return lines
}
