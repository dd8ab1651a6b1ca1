package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.context.path.listDirectoryFiles
import ai.grazie.code.files.model.FileSystemProvider

/**
 * Lists the files directly in a directory, typically the current file's own.
 */
internal class NearbyFilesLookup(private val fileSystemProviderSelect: FileSystemProvider.Select) {
    suspend operator fun invoke(dir: FileSystemProvider.DirectoryAddress) =
        dir.listDirectoryFiles(fileSystemProviderSelect)
}
