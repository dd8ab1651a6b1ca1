/*
 * Forwards each value to the wrapped collector except values equal to the file address; a null
 * address drops null values.
 */
package ai.grazie.code.features.java.completion.context

import kotlinx.coroutines.flow.FlowCollector

class FileAddressFilterCollector<T>(
        private val collector: FlowCollector<T>,

        private val fileAddress: Any?
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if (value != fileAddress) {
            collector.emit(value)
        }
    }
}
