/*
 * Serializable chat messages for tasks, each with a role; text messages also carry content.
 */
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.Serializable

@Serializable
sealed class TasksChatMessage {
    abstract val role: TasksChatRole
}

@Serializable
sealed class TasksChatTextMessage : TasksChatMessage() {
    abstract val content: String
}

@Serializable
enum class TasksChatRole {
    System, User, Assistant, FunctionCall, FunctionResponse
}
