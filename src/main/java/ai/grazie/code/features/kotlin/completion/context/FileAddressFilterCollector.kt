package ai.grazie.code.features.kotlin.completion.context

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters out entries from a flow that match a specific file address.
 */
internal class FileAddressFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val fileAddress: Any?,
) : FlowCollector<T> {
    /**
     * Uses equals, so only values equal to fileAddress are dropped; a null fileAddress drops null
     * values.
     */
    override suspend fun emit(value: T) {
        if (value != fileAddress)
            collector.emit(value)
    }
}
