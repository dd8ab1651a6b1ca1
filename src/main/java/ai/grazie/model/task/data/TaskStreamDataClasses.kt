/*
 * Serializable items of a task's output stream. Text and function-call items carry content, while
 * the execution and quota items extend TaskStreamMetaData.
 */
package ai.grazie.model.task.data

import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

@Serializable
sealed class TaskStreamData {
    abstract val content: String
}

@Serializable
data class TaskStreamText(override val content: String) : TaskStreamData()

@Serializable
data class TaskStreamFunctionCall(val name: String, override val content: String) : TaskStreamData()

@Serializable
data class TaskStreamExecutionMetadata(val attributes: Attributes) : TaskStreamMetaData()

@Serializable
data class TaskStreamQuotaMetaData(val updated: Long, val spent: Long) : TaskStreamMetaData()
