package ai.grazie.code.features.python.completion.context.providers

interface PythonDeclarationsProvider<Path> {
    /** The `def` and `class` headers of the file without their bodies; null when there are none. */
    suspend fun declarations(path: Path, options: DeclarationOptions): String?

    /**
     * @property includePrivate also give the declarations whose names start with `_` (dunder names are always given)
     */
    data class DeclarationOptions(val includePrivate: Boolean = false)
}
