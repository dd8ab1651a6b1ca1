/*
 * Last stage of the SSE pipeline, where server-reported timeouts, cancellations, premature ends
 * and errors stop being values and become exceptions thrown out of collection.
 */
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.api.task.TaskAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEventV2
import ai.grazie.model.cloud.sse.continuous.Data
import kotlinx.coroutines.flow.FlowCollector

// Passes data events on as task data and throws exception events as exceptions.
internal class TaskDataCollector(
    private val downstream: FlowCollector<TaskAPI.Stream.V2.TaskData>,
    private val companion: ContinuousSSEEvent.Companion,
) : FlowCollector<ContinuousSSEEvent> {
    override suspend fun emit(value: ContinuousSSEEvent) {
        // Data is cast straight to TaskData and emitted at once, so each data event reaches
        // downstream before the next event is handled.
        when (value) {
            is Data -> downstream.emit(value as TaskAPI.Stream.V2.TaskData)

            is ContinuousSSEExceptionEvent -> {
                // Throwing from emit stops the upstream collection, so the first V1 exception
                // event ends the stream and carries its message, reason or errorMessage into the
                // exception.
                throw when (value) {
                    is ContinuousSSEExceptionEvent.Timeout -> ContinuousSSEException.Timeout(value.message)
                    is ContinuousSSEExceptionEvent.Cancellation -> ContinuousSSEException.Cancellation(value.reason)
                    is ContinuousSSEExceptionEvent.Error -> ContinuousSSEException.Error(value.errorMessage)
                }
            }

            is ContinuousSSEExceptionEventV2 -> {
                // V2 events map the same way, plus PrematureEnd, which becomes
                // ContinuousSSEException.PrematureEnd with the event's reason.
                throw when (value) {
                    is ContinuousSSEExceptionEventV2.Timeout -> ContinuousSSEException.Timeout(value.message)
                    is ContinuousSSEExceptionEventV2.Cancellation -> ContinuousSSEException.Cancellation(value.reason)
                    is ContinuousSSEExceptionEventV2.PrematureEnd -> ContinuousSSEException.PrematureEnd(value.reason)
                    is ContinuousSSEExceptionEventV2.Error -> ContinuousSSEException.Error(value.errorMessage)
                }
            }
        }
    }
}
