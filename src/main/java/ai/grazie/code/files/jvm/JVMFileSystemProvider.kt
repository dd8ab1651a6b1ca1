/*
 * Implements the file-system abstraction over java.io.File as two stateless objects: Select for
 * navigating paths and Read for existence and size. Where containment or components matter, paths
 * are first made absolute and normalized.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import java.io.File

/**
 * [FileSystemProvider] over `java.io.File`.
 */
object JVMFileSystemProvider {
    object Select : FileSystemProvider.Select<File> {
        override suspend fun parent(path: File): File? = path.parentFile

        /**
         * listFiles returns null for a non-directory or an I/O error, which gives an empty flow;
         * children are sorted by name so the order is stable.
         */
        override suspend fun children(dir: File): Flow<File> = dir.listFiles().orEmpty().sortedBy { it.name }.asFlow()

        /**
         * Because the path is made absolute and normalized first, /a/b/../c gives [a, c]; the root
         * is not a component.
         */
        override suspend fun pathComponents(path: File): List<String> =
            path.absoluteFile.normalize().toPath().map { it.toString() }

        override suspend fun isFile(path: File?): Boolean = path?.isFile == true

        override suspend fun isDirectory(path: File?): Boolean = path?.isDirectory == true

        /**
         * The .. segments are collapsed by normalize, and the result is null when the resolved
         * file does not exist.
         */
        override suspend fun fromRelativeString(base: File, relative: String): File? =
            File(base, relative).normalize().takeIf { it.exists() }

        override suspend fun nameWithoutExtension(path: File): String = path.nameWithoutExtension

        /**
         * Returns null when root is null or when file lies outside it. For root /p and file
         * /p/x/../y, the result is y.
         */
        override suspend fun relative(root: File?, file: File): File? {
            val base = root?.absoluteFile?.normalize() ?: return null
            val target = file.absoluteFile.normalize()
            return if (target.startsWith(base)) target.relativeTo(base) else null
        }

        /**
         * Uses / as the separator on every platform.
         */
        override suspend fun toPathString(path: File): String = path.invariantSeparatorsPath
    }

    object Read : FileSystemProvider.Read<File> {
        override suspend fun exists(path: File): Boolean = path.exists()

        override suspend fun size(path: File): Long = path.length()
    }
}
