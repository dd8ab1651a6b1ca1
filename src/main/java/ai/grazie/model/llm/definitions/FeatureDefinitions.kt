/*
 * Maps each LLM feature to its definition.
 */
package ai.grazie.model.llm.definitions

import ai.grazie.model.llm.profile.LLMFeature

class FeatureDefinitions(val definitions: Map<LLMFeature, LLMFeatureDefinition>)
