/*
 * Serializable chat and completion definitions, each listing the parameter names it supports.
 */
package ai.grazie.model.llm.profile.dto.v3

import kotlinx.serialization.Serializable

@Serializable
data class ChatDefinitionDTO(val supportedParameters: List<String>)

@Serializable
data class CompletionDefinitionDTO(val supportedParameters: List<String>)
