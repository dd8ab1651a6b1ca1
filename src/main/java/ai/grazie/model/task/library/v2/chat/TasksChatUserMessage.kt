/*
 * Serializable user chat message carrying text content, with its role fixed to User.
 */
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("user_message")
data class TasksChatUserMessage(override val content: String) : TasksChatTextMessage() {
    override val role: TasksChatRole = TasksChatRole.User
}
