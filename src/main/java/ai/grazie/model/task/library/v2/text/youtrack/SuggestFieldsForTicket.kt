/*
 * Names the task that suggests field values for a ticket and declares its parameter schema.
 * default bundles an array of fields and a ticket into a TaskCall carrying the default tag.
 */
package ai.grazie.model.task.library.v2.text.youtrack

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.id.TaskTag
import ai.grazie.utils.attributes.AttributeDescriptor

object SuggestFieldsForTicket : TaskNameDescriptor {
    override val name = TaskName("youtrack-suggest-fields-for-ticket")

    fun default(fields: Array<Field>, ticket: Ticket): TaskCall =
        TaskCall(name.tag(TaskTag.default), TaskParameters.build {
            // Each parameter is keyed by its Schema descriptor, which ties the call to the schema
            // below.
            add(Schema.fields, fields)
            add(Schema.ticket, ticket)
        })

    object Schema : TaskSchemaDescriptor {
        val fields = FieldsAttr("fields")
        val ticket = TicketAttr("ticket")

        // Exposes both descriptors, fields first and then ticket.
        override val all: List<AttributeDescriptor.Json<out Any>> = listOf(fields, ticket)
    }
}
