/*
 * A serializable profile identifier, plus a profile's display name and description.
 */
package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class LLMProfileID(val id: String)

data class LLMProfileMetadata(val name: String, val description: String)
