package ai.grazie.code.files.model

/**
 * Reads the text of the documents behind paths.
 */
interface DocumentProvider<P, D> {
    suspend fun document(path: P): D?

    suspend fun text(document: D): CharSequence
}

/**
 * Gives null when the path has no document; the text is not read then.
 */
suspend fun <P, D> DocumentProvider<P, D>.charsByPath(path: P): CharSequence? = document(path)?.let { text(it) }
