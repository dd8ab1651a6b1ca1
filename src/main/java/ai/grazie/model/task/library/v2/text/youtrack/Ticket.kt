/*
 * A serializable ticket summary and description, with JSON attribute descriptors that encode a
 * Ticket or an array of Field values.
 */
package ai.grazie.model.task.library.v2.text.youtrack

import ai.grazie.utils.attributes.AttributeDescriptor
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ArraySerializer

@Serializable
data class Ticket(val summary: String, val description: String)

/**
 * The opt-in is needed for the array serializer.
 */
@OptIn(ExperimentalSerializationApi::class)
class FieldsAttr(name: String) : AttributeDescriptor.Json<Array<Field>>(name, ArraySerializer(Field.serializer()))

class TicketAttr(name: String) : AttributeDescriptor.Json<Ticket>(name, Ticket.serializer())
