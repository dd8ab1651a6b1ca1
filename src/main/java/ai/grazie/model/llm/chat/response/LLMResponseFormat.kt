/*
 * A serializable response format named by its type string.
 */
package ai.grazie.model.llm.chat.response

import kotlinx.serialization.Serializable

@Serializable
data class LLMResponseFormat(val type: String)
