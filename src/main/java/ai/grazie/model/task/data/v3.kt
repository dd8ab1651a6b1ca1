package ai.grazie.model.task.data

import ai.grazie.utils.data.DataHolder
import kotlinx.serialization.Serializable

/**
 * The v3 stream data (metadata items have empty content), an object rather than a package so that `v3.X` qualifies from this package.
 */
@Suppress("ClassName")
object v3 {
    @Serializable
    sealed class TaskStreamData {
        /**
         * Metadata items keep this empty default; only text and function calls carry content.
         */
        open val content: String get() = ""
    }

    @Serializable
    data class TaskStreamText(override val content: String) : TaskStreamData()

    @Serializable
    data class TaskStreamFunctionCall(val name: String, override val content: String) : TaskStreamData()

    /**
     * Holds a DataHolder here, unlike the Attributes-based class outside v3.
     */
    @Serializable
    data class TaskStreamExecutionMetadata(val attributes: DataHolder) : TaskStreamData()

    @Serializable
    data class TaskStreamQuotaMetaData(val updated: Long, val spent: Long) : TaskStreamData()

    @Serializable
    data class TaskStreamFinishMetadata(val reason: String) : TaskStreamData()

    /**
     * Stream data of a kind that is not recognized; type is null when none was given.
     */
    @Serializable
    data class TaskStreamUnknownData(val type: String?) : TaskStreamData()
}
