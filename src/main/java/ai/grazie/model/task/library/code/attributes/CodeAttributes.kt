/*
 * JSON attribute descriptors for code completion: an optional Context of neighbouring files, and
 * free-form metadata stored under the name metadata.
 */
package ai.grazie.model.task.library.code.attributes

import ai.grazie.model.jet.Context
import ai.grazie.utils.attributes.AttributeDescriptor
import kotlinx.serialization.json.JsonElement

class OptContext(name: String) : AttributeDescriptor.Json<Context>(name, Context.serializer())

class CodeCompleteMetadataAttr(name: String) : AttributeDescriptor.Json<JsonElement>(name, JsonElement.serializer())

object CodeCompletionAttributes {
    val metadata: CodeCompleteMetadataAttr = CodeCompleteMetadataAttr("metadata")
}
