/*
 * Serializable record describing an LLM profile and its optional chat and completion definitions,
 * with a display name derived from its fields.
 */
package ai.grazie.model.llm.profile.dto.v3

import ai.grazie.model.llm.profile.LLMProfileID
import kotlinx.serialization.Serializable

@Serializable
data class LLMProfileDTO(
    val id: LLMProfileID,
    val features: Array<String>,
    val chatDefinition: ChatDefinitionDTO?,
    val completionDefinition: CompletionDefinitionDTO?,
    val deprecated: Boolean,
    val contextLimit: Int?,
    val experimental: Boolean,
    val provider: String? = null,
    val modelName: String? = null,
) {
    /**
     * Joins provider and modelName with a space only when both are non-null, so "x" and "y" give
     * "x y"; otherwise falls back to id.id.
     */
    val fullName: String
        get() = if (provider != null && modelName != null) "$provider $modelName" else id.id
}
