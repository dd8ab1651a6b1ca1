/*
 * Reads a Python file as logical lines, splits each line on semicolons and turns every import
 * statement into ImportedQualifiedName values, emitted as a flow in file order. importedNames
 * tries the plain import form first and then the from-import form. names strips aliases, and
 * source splits a dotted module into its parts, with each leading dot as its own element.
 */
package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider.ImportedQualifiedName
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The `import a.b [as c], …` and `from [.…]a import b [as c], …` statements of a Python file, in order.
 */
class PsiPythonImportsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : PythonImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<ImportedQualifiedName> {
        // A missing or unreadable document gives an empty flow, not null.
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        // All names are collected eagerly before the flow is built, so the whole file is parsed
        // during this call.
        return pythonLogicalLines(text)
            .flatMap { line -> line.text.split(';').flatMap { importedNames(it.trim()) } }
            .asFlow()
    }

    private fun importedNames(statement: String): List<ImportedQualifiedName> {
        importRegex.matchEntire(statement)?.let { match ->
            return names(match.groupValues[1]).map { ImportedQualifiedName(source(it), null) }
        }
        // A statement that matches neither form, such as an assignment, gives no names.
        val match = fromRegex.matchEntire(statement) ?: return emptyList()
        val source = source(match.groupValues[1])
        // Parentheses around a from-import list are dropped, so from a import (b, c as d) gives
        // the names b and c, both with source [a].
        return names(match.groupValues[2].trim().removePrefix("(").removeSuffix(")")).map { ImportedQualifiedName(source, it) }
    }

    /**
     * For example, a.b as c, d gives [a.b, d]: each comma-separated item is trimmed and cut at its
     * first as, and empty items, such as one after a trailing comma, are dropped.
     */
    private fun names(list: String): List<String> =
        list.split(',').map { it.trim().split(asRegex).first() }.filter { it.isNotEmpty() }

    private fun source(source: String): List<String> {
        val dots = source.takeWhile { it == '.' }.length
        // For example, ..a.b gives [., ., a, b], and a lone dot gives [.].
        return List(dots) { "." } + source.drop(dots).split('.').filter { it.isNotEmpty() }
    }

    private companion object {
        val importRegex = Regex("""import\s+(.+)""")
        val fromRegex = Regex("""from\s+([.\w]+)\s*import\s*(.+)""")
        val asRegex = Regex("""\s+as\s+""")
    }
}
