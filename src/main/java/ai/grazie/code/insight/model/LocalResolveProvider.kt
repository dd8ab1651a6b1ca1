package ai.grazie.code.insight.model

/**
 * Resolves the reference at a caret to its declarations in the same file.
 */
interface LocalResolveProvider<Path> {
    fun isApplicable(path: Path): Boolean

    /**
     * caretOffset is a Long here, while the returned positions carry Int offsets.
     */
    suspend fun resolve(path: Path, caretOffset: Long): List<SourcePosition<Path>>
}
