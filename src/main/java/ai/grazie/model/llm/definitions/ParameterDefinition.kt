/*
 * Rejects parameter keys outside a supported set by passing requireOrBadRequest a message with the
 * given name and every offending key.
 */
package ai.grazie.model.llm.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.utils.attributes.Attributes

interface ParameterDefinition {
    val supportedParameters: Set<Attributes.Key>

    fun validateParameters(name: String, parameters: Attributes) {
        // An empty parameters set always passes.
        val unsupportedParameters = parameters.keys subtract supportedParameters
        requireOrBadRequest(unsupportedParameters.isEmpty()) {
            "Unsupported parameters for $name: ${unsupportedParameters.joinToString()}"
        }
    }
}
