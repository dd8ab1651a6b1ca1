/*
 * Wraps a source flow so that collecting it drops every value equal to fileAddress and forwards
 * the rest.
 */
package ai.grazie.code.features.kotlin.completion.context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FileAddressFilteredFlow(
    private val source: Flow<Any?>,
    private val fileAddress: Any?,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call re-collects source through a fresh filtering wrapper.
        source.collect(FileAddressFilterCollector(collector, fileAddress))
    }
}
