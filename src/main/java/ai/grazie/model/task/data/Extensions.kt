/*
 * Converts task stream items between the base hierarchy and the v3 one, in both directions.
 */
package ai.grazie.model.task.data

import ai.grazie.model.task.exec.toTaskParameters
import ai.grazie.utils.attributes.toDataHolder

/**
 * Each base subtype maps one to one onto its v3 counterpart; execution metadata attributes are
 * wrapped into a data holder.
 */
public fun TaskStreamData.toTaskStreamDataV3(): v3.TaskStreamData = when (this) {
    is TaskStreamFunctionCall -> v3.TaskStreamFunctionCall(name, content)
    is TaskStreamExecutionMetadata -> v3.TaskStreamExecutionMetadata(attributes.toDataHolder())
    is TaskStreamQuotaMetaData -> v3.TaskStreamQuotaMetaData(updated, spent)
    is TaskStreamText -> v3.TaskStreamText(content)
}

/**
 * v3 finish metadata and unknown data have no base counterpart, so both fall back to a text item
 * carrying their content.
 */
public fun v3.TaskStreamData.toTaskStreamData(): TaskStreamData = when (this) {
    is v3.TaskStreamFunctionCall -> TaskStreamFunctionCall(name, content)
    is v3.TaskStreamExecutionMetadata -> TaskStreamExecutionMetadata(attributes.toTaskParameters().attributes)
    is v3.TaskStreamQuotaMetaData -> TaskStreamQuotaMetaData(updated, spent)
    is v3.TaskStreamText -> TaskStreamText(content)

    is v3.TaskStreamFinishMetadata,
    is v3.TaskStreamUnknownData -> TaskStreamText(content)
}
