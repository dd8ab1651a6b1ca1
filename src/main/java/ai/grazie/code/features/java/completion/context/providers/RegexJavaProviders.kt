/*
 * Extracts a Java file's package name and its imports with line-anchored regular expressions over
 * the text the document provider yields, without parsing. When that text cannot be read, the
 * package provider returns null and the imports provider returns an empty flow. The package regex
 * is also reachable through the companion, for callers that already hold the text.
 */
package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Reads the `package a.b;` directive.
 */
class RegexJavaPackageProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : JavaPackageProvider<Path> {
    override suspend fun getPackageName(path: Path): String? =
        Documents.textByPath(documentProvider, path)?.let { packageName(it) }

    companion object {
        /**
         * MULTILINE makes `^` match at every line start, so a `package` line anywhere in the text
         * counts. A directive with other code or a comment before it on the same line does not
         * match.
         */
        private val packageRegex = Regex("""^\s*package\s+([\w$.]+)\s*;""", RegexOption.MULTILINE)

        /**
         * The first match wins, and group 1 is the dotted name, so `package a.b$c;` gives `a.b$c`.
         */
        fun packageName(text: CharSequence): String? = packageRegex.find(text)?.groupValues?.get(1)
    }
}

/**
 * Reads the `import [static] a.b.C;` directives; a static import gives the class it imports from.
 */
class RegexJavaImportsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : JavaImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<String> {
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        // The matches are gathered into a list before they become a flow, so the whole text is
        // scanned when this is called, not when the flow is collected.
        return importRegex.findAll(text).map { match ->
            val name = match.groupValues[2]
            // For a static import, group 1 is set and the last segment is dropped: `import static
            // a.b.C.m;` gives `a.b.C`, and `import static a.b.C.*;` also gives `a.b.C`.
            if (match.groups[1] != null) name.substringBeforeLast('.') else name
        }.toList().asFlow()
    }

    private companion object {
        val importRegex = Regex("""^\s*import\s+(static\s+)?([\w$.]+(?:\.\*)?)\s*;""", RegexOption.MULTILINE)
    }
}
