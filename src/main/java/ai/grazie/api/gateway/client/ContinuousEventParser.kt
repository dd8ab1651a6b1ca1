/*
 * Parses each incoming string into a ContinuousSSEEvent with the given serializer and JSON
 * instance, then forwards it downstream, one event per string.
 */
package ai.grazie.api.gateway.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.parse
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

internal class ContinuousEventParser(
    private val downstream: FlowCollector<ContinuousSSEEvent>,
    private val serializer: KSerializer<*>,
    private val json: JSON,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // An exception from parse escapes emit and ends the collection.
        val event = ContinuousSSEEvent.parse(value, serializer, json)
        downstream.emit(event)
    }
}
