/*
 * Identifies a task by its name and tag; name.tag(tag) builds the TaskID, and the default tag is
 * the text default. The descriptor interfaces expose a name, a tag marked stable or experimental,
 * and a task's attribute schema.
 */
package ai.grazie.model.task.id

import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TaskName(val name: String) {
    fun tag(tag: TaskTag): TaskID = TaskID(this, tag)
}

@Serializable
@JvmInline
value class TaskTag(val tag: String) {
    companion object {
        val default: TaskTag = TaskTag("default")
    }
}

@Serializable
data class TaskID(val name: TaskName, val tag: TaskTag)

interface TaskNameDescriptor {
    val name: TaskName
}

interface TaskTagDescriptor {
    val tag: TaskTag

    interface Stable : TaskTagDescriptor
    interface Experimental : TaskTagDescriptor
}

interface TaskSchemaDescriptor {
    val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>>
}
