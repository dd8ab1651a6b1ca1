/*
 * Extracts a Kotlin file's package and its imports with line-anchored regular expressions over the
 * text the document provider yields. Unreadable text gives null for the package or an empty flow
 * for the imports.
 */
package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Reads the `package a.b` directive.
 */
class RegexKotlinPackageProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : KotlinPackageProvider<Path> {
    override suspend fun getPackageName(path: Path): String? =
        Documents.textByPath(documentProvider, path)?.let { packageName(it) }

    companion object {
        /**
         * No trailing `;` is required, and the name is made of plain words joined by dots, so a
         * backticked segment cuts it short: `package a.`b`` gives `a`.
         */
        private val packageRegex = Regex("""^\s*package\s+(\w+(?:\.\w+)*)""", RegexOption.MULTILINE)

        fun packageName(text: CharSequence): String? = packageRegex.find(text)?.groupValues?.get(1)
    }
}

/**
 * Reads the `import a.b.C [as D]` directives; an aliased import gives the name it imports.
 */
class RegexKotlinImportsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : KotlinImportsProvider<Path> {
    override suspend fun collectImports(path: Path): Flow<String> {
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        // Group 1 ends before any `as` alias, so `import a.b.C as D` gives `a.b.C` and `import
        // a.b.*` gives `a.b.*`. The matches are gathered into a list first, so the text is scanned
        // when this is called.
        return importRegex.findAll(text).map { it.groupValues[1] }.toList().asFlow()
    }

    private companion object {
        val importRegex = Regex("""^\s*import\s+(\w+(?:\.\w+)*(?:\.\*)?)""", RegexOption.MULTILINE)
    }
}
