package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each file in the upstream flow to its parent directory.
 */
internal class PackageDirectiveMapFlow<T : FileSystemProvider.FileAddress>(
    private val upstream: Flow<T>,
    private val fileSystemProviderSelect: FileSystemProvider.Select
) : Flow<T> by upstream {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(PackageDirectiveMapCollector(collector, fileSystemProviderSelect))
    }
}
