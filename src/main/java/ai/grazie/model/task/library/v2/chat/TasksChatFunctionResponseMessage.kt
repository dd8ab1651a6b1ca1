/*
 * Serializable chat message carrying a named function's result, encoded under the name
 * function_response_message with a fixed FunctionResponse role.
 */
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("function_response_message")
public data class TasksChatFunctionResponseMessage (
    val functionName: String,
    val result: String
) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.FunctionResponse
}
