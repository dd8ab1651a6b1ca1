package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only files whose trailing path components equal the target directory components.
 */
internal class FilePathSearchCollector<T : FileSystemProvider.FileAddress>(
    private val downstream: FlowCollector<T>,
    private val fileSystemProviderSelect: FileSystemProvider.Select,
    private val fileSystemProviderRead: FileSystemProvider.Read,
    private val targetDirComponents: List<String>,
) : FlowCollector<T> by downstream {
    override suspend fun emit(value: T) {
        val pathComponents = value.components(fileSystemProviderSelect, fileSystemProviderRead)
        // zip stops at the shorter list, so a path shorter than the target still passes if its
        // components match, and an empty target accepts every file.
        if (
            pathComponents.asReversed().zip(targetDirComponents.asReversed())
                .all { (comp, targetComp) -> comp == targetComp }
        ) {
            downstream.emit(value)
        }
    }
}
