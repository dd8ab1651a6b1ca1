package ai.grazie.code.files.model

import kotlinx.coroutines.flow.Flow

/**
 * Path navigation ([Select]) and file metadata ([Read]).
 */
interface FileSystemProvider {
    interface Select<P> {
        suspend fun parent(path: P): P?

        suspend fun children(dir: P): Flow<P>

        /**
         * File search compares the trailing entries of a parent's components with the searched
         * parent names.
         */
        suspend fun pathComponents(path: P): List<String>

        /**
         * Nullable so that a missing parent can be passed in directly; null is neither a file nor
         * a directory.
         */
        suspend fun isFile(path: P?): Boolean

        suspend fun isDirectory(path: P?): Boolean

        /** [relative] resolved against [base]; null when nothing exists there. */
        suspend fun fromRelativeString(base: P, relative: String): P?

        suspend fun nameWithoutExtension(path: P): String

        /** [file] relative to [root]; null when [root] is null or [file] is outside it. */
        suspend fun relative(root: P?, file: P): P?

        suspend fun toPathString(path: P): String
    }

    interface Read<P> {
        suspend fun exists(path: P): Boolean

        suspend fun size(path: P): Long
    }
}
