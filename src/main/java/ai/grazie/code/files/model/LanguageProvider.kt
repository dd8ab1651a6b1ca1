package ai.grazie.code.files.model

/**
 * Detects the language of a file.
 */
interface LanguageProvider<P> {
    /**
     * The result is never null, so a file that is not recognized needs a value of its own, such as
     * unknown.
     */
    suspend fun language(path: P): Language
}
