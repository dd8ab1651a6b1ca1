/*
 * Enumerates the kinds of LLM feature, made serializable through kotlinx.serialization.
 */
package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

@Serializable
enum class LLMFeature {
    Chat, Completion, Embedding;
}
