/*
 * Lets a feature definition validate request parameters by delegating the whole check to its
 * parameter definition.
 */
package ai.grazie.model.llm.definitions

import ai.grazie.utils.attributes.Attributes

interface LLMFeatureDefinition {
    val parameterDefinition: ParameterDefinition

    fun validateParameters(name: String, parameters: Attributes) {
        parameterDefinition.validateParameters(name, parameters)
    }
}
