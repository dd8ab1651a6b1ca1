/*
 * Forwards only the data text of each server-sent event to a string collector, one string per
 * event.
 */
package ai.grazie.api.gateway.client

import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SseDataCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<ServerSentEvent> {
    override suspend fun emit(value: ServerSentEvent) {
        downstream.emit(value.data)
    }
}
