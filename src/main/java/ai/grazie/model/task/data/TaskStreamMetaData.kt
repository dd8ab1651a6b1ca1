/*
 * Base of the serializable stream metadata items, whose content is fixed as empty and cannot be
 * overridden.
 */
package ai.grazie.model.task.data

import kotlinx.serialization.Serializable

@Serializable
public sealed class TaskStreamMetaData : TaskStreamData() {
    override val content: String = ""
}
