/*
 * Describes a task invocation. A TaskCall pairs a task ID with its parameters, and a
 * StreamDataTasksExecutor turns a call into a flow of stream data. The parameters are any holder
 * of attributes. The custom serializer writes only those attributes, so the concrete subclass that
 * was encoded is not recovered when the call is read back.
 */
package ai.grazie.model.task.exec

import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.id.TaskID
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.attributes.AttributesBuilder
import ai.grazie.utils.attributes.toAttributes
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class TaskCall(val id: TaskID, val parameters: TaskParameters)

/**
 * Serialized as its flat [attributes]; decoding gives a plain instance (see [of]).
 */
@Serializable(with = TaskParameters.Serializer::class)
abstract class TaskParameters {
    abstract val attributes: Attributes

    object Serializer : KSerializer<TaskParameters> {
        /**
         * Reusing the attributes descriptor makes the parameters appear on the wire exactly as a
         * flat Attributes object.
         */
        override val descriptor: SerialDescriptor = Attributes.serializer().descriptor

        override fun serialize(encoder: Encoder, value: TaskParameters) =
            encoder.encodeSerializableValue(Attributes.serializer(), value.attributes)

        override fun deserialize(decoder: Decoder): TaskParameters = of(decoder.decodeSerializableValue(Attributes.serializer()))
    }

    companion object {
        fun of(attributes: Attributes): TaskParameters = Plain(attributes)

        fun build(builder: AttributesBuilder.() -> Unit): TaskParameters = of(Attributes.build(builder))
    }

    private data class Plain(override val attributes: Attributes) : TaskParameters()
}

/**
 * Converts through Attributes, so each JSON string or boolean becomes a Text or Bool attribute.
 */
fun DataHolder.toTaskParameters(): TaskParameters = TaskParameters.of(toAttributes())

interface StreamDataTasksExecutor {
    suspend fun execute(call: TaskCall): Flow<TaskStreamData>

    // Wraps the arguments into a TaskCall.
    suspend fun execute(id: TaskID, parameters: TaskParameters): Flow<TaskStreamData> = execute(TaskCall(id, parameters))
}
