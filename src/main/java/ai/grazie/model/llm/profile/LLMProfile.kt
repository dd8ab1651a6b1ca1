package ai.grazie.model.llm.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions

/**
 * Represents a specific large language model configuration served on Grazie platform.
 *
 * Subclasses of `LLMProfile` are used to define the configuration details of different LLMs,
 * including their parameters and available features.
 *
 * @property [id] The profile ID.
 * @property [type] The underlying model type.
 * @property [features] List of available LLM features.
 * @property [featureDefinitions] Definitions of the provided LLM features and their parameters.
 * @property [metadata] Human-readable metadata for the profile.
 * @property [deprecated] Indicates whether the profile is deprecated.
 */
abstract class LLMProfile(
    val id: LLMProfileID,
    val type: LLMType,
    val features: List<LLMFeature>,
    val featureDefinitions: FeatureDefinitions,
    val metadata: LLMProfileMetadata? = null,
    val deprecated: Boolean = false,
)
