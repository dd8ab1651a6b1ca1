package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents

/**
 * The `def` and `class` headers of a Python file, indented as in the file and each on one line, up to their colon.
 * Functions nested in function bodies are left out, and so are private ones (named `_…`, but for dunder names) with
 * what they contain.
 */
class PsiPythonDeclarationsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : PythonDeclarationsProvider<Path> {
    override suspend fun declarations(path: Path, options: PythonDeclarationsProvider.DeclarationOptions): String? {
        val text = Documents.textByPath(documentProvider, path) ?: return null
        val headers = ArrayList<String>()
        // Enclosing declarations: their indentation and whether what they contain is left out
        val scopes = ArrayDeque<Pair<Int, Boolean>>()
        for (line in pythonLogicalLines(text)) {
            // A line at or left of a scope's indentation is outside it. For example, a def at
            // indent 4 pops a class at 4 but keeps a class at 0.
            while (scopes.isNotEmpty() && scopes.last().first >= line.indent) scopes.removeLast()
            val match = headerRegex.find(line.text) ?: continue
            // Headers inside a left-out scope are skipped and not pushed, so the nearest left-out
            // ancestor also covers their bodies.
            if (scopes.lastOrNull()?.second == true) continue
            val name = match.groupValues[2]
            // `__init__` is kept, while `_x` and `__x` are hidden.
            val hidden = name.startsWith("_") && !(name.startsWith("__") && name.endsWith("__"))
            // Every def body counts as left out, so nested headers are only taken from visible
            // classes.
            scopes.addLast(line.indent to (hidden || match.groupValues[1] == "def"))
            if (!hidden) headers.add(" ".repeat(line.indent) + header(line.text, match.range.last + 1))
        }
        // No visible header gives null, not "".
        return headers.joinToString("\n").ifEmpty { null }
    }

    /** The text up to the first colon outside brackets and strings after [from]. */
    private fun header(text: String, from: Int): String {
        // Bracket depth and quote state let `def f(a: int) -> dict[str, int]:` end at its last
        // colon, not at the annotation or slice colons.
        var depth = 0
        var quote: Char? = null
        for (i in from until text.length) {
            val c = text[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c in "([{" -> depth++
                c in ")]}" -> depth--
                c == ':' && depth == 0 -> return text.substring(0, i + 1)
            }
        }
        // Without such a colon the whole logical line is the header.
        return text
    }

    private companion object {
        val headerRegex = Regex("""^(?:async\s+)?(def|class)\s+(\w+)""")
    }
}
