package ai.grazie.code.features.python.completion.context.providers

/**
 * Null, never an empty string, marks a file with nothing to offer, so callers can skip it.
 */
interface PythonDeclarationsProvider<Path> {
    /** The `def` and `class` headers of the file without their bodies; null when there are none. */
    suspend fun declarations(path: Path, options: DeclarationOptions): String?

    /** How [declarations] reads a file; its callers set no option. */
    class DeclarationOptions
}
