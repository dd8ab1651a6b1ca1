package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.FlowCollector

internal class PackageDirectiveMapCollector<T : FileSystemProvider.FileAddress>(
    private val downstream: FlowCollector<T>,
    private val fileSystemProviderSelect: FileSystemProvider.Select
) : FlowCollector<T> by downstream {
    /**
     * Files with no parent are dropped rather than emitted as null; duplicates are not removed.
     */
    override suspend fun emit(value: T) {
        fileSystemProviderSelect.parent(value)
            ?.let { parent -> downstream.emit(parent) }
    }
}
