package ai.grazie.code.features.python.completion.context.providers

import kotlinx.coroutines.flow.Flow

interface PythonImportsProvider<Path> {
    /**
     * Names come in statement order. An unreadable file gives an empty flow.
     */
    suspend fun collectImports(path: Path): Flow<ImportedQualifiedName>

    /**
     * An imported module and name: `from ..a import b` is `([".", ".", "a"], "b")` (each leading dot its own
     * element), `import a.b` is `(["a", "b"], null)`, `from a import *` is `(["a"], "*")`.
     */
    data class ImportedQualifiedName(val source: List<String>, val name: String?)
}
