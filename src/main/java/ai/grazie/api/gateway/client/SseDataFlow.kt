/*
 * Maps a flow of server-sent events to their data strings, wrapping each collector in an
 * SseDataCollector when collection starts.
 */
package ai.grazie.api.gateway.client

import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SseDataFlow(private val source: Flow<ServerSentEvent>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SseDataCollector(collector))
    }
}
