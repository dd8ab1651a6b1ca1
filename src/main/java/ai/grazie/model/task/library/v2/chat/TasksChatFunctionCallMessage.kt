/*
 * Serializable chat message recording a call to a named function, encoded under the name
 * function_call_message with a fixed FunctionCall role.
 */
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("function_call_message")
public data class TasksChatFunctionCallMessage (
    val functionName: String,
    val content: String
) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.FunctionCall
}
