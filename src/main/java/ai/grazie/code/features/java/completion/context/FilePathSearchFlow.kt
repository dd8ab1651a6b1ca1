package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters the upstream paths; only collect is overridden, so delegation supplies nothing else.
 */
internal class FilePathSearchFlow<T : FileSystemProvider.FileAddress>(
    private val upstream: Flow<T>,
    private val fileSystemProviderSelect: FileSystemProvider.Select,
    private val fileSystemProviderRead: FileSystemProvider.Read,
    private val targetDirComponents: List<String>,
) : Flow<T> by upstream {
    /**
     * Filtering is applied per collection, so each collect wraps the collector afresh.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(FilePathSearchCollector(collector, fileSystemProviderSelect, fileSystemProviderRead, targetDirComponents))
    }
}
