/*
 * Converts a flow of continuous SSE events into task data: each collect wraps the caller's
 * collector in a TaskDataCollector, so exception events surface as thrown exceptions.
 */
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.api.task.TaskAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TaskDataFlow(
    private val source: Flow<ContinuousSSEEvent>,
    private val companion: ContinuousSSEEvent.Companion,
) : Flow<TaskAPI.Stream.V2.TaskData> {
    override suspend fun collect(collector: FlowCollector<TaskAPI.Stream.V2.TaskData>) {
        source.collect(TaskDataCollector(collector, companion))
    }
}
