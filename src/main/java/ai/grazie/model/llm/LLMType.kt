/*
 * A serializable inline wrapper around a model type string.
 */
package ai.grazie.model.llm

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class LLMType(val type: String)
