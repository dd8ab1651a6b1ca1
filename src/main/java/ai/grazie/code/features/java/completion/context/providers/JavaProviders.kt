package ai.grazie.code.features.java.completion.context.providers

import kotlinx.coroutines.flow.Flow

/**
 * The Kotlin providers extend these interfaces, so one collector implementation serves both
 * languages.
 */
interface JavaPackageProvider<Path> {
    /** The package a file declares; null when it declares none or cannot be read. */
    suspend fun getPackageName(path: Path): String?
}

interface JavaImportsProvider<Path> {
    /** The imported names of a file, `"a.b.C"` or `"a.b.*"`. */
    suspend fun collectImports(path: Path): Flow<String>
}

/**
 * The returned text is what a declarations context carries.
 */
interface JavaDeclarationsProvider<Path> {
    /** The file's non-private declarations without bodies; null when there are none or the file cannot be read. */
    suspend fun declarations(path: Path): String?
}
