/*
 * Wraps a flow so that collecting it skips every element equal to the file address, by routing
 * elements through FileAddressFilterCollector into the downstream collector.
 */
package ai.grazie.code.features.java.completion.context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FileAddressFilterFlow<T>(
        private val flow: Flow<T>,

        private val fileAddress: Any?
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        // Each call collects the source flow again.
        flow.collect(
                FileAddressFilterCollector(
                        collector = collector,

                        fileAddress = fileAddress
                )
        )
    }
}
