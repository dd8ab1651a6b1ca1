/*
 * Lazily turns a flow of strings into continuous SSE events: each collect wraps the caller's
 * collector in a ContinuousEventParser, so every string is parsed as the source emits it.
 */
package ai.grazie.api.gateway.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

internal class ContinuousEventFlow(
        private val source: Flow<String>,
        private val serializer: KSerializer<*>,
        private val json: JSON,
) : Flow<ContinuousSSEEvent> {
    override suspend fun collect(collector: FlowCollector<ContinuousSSEEvent>) {
        source.collect(ContinuousEventParser(collector, serializer, json))
    }
}
