/*
 * Describes the task gateway endpoints for kotlinx.serialization: paths, HTTP methods, and the
 * request and response types. Roster answers with a list of task IDs. The V2 and V3 stream
 * endpoints post a request and answer with sealed TaskData events, which are told apart by their
 * serial names. V3 names the task, passes its parameters as a DataHolder and adds a finish event.
 * Its events go through TaskDataSerializer.
 */
package ai.grazie.api.gateway.api.task

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.sse.continuous.Data
import ai.grazie.model.task.data.v3
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.reflect.typeOf

/**
 * The task gateway endpoints: the roster and the two streaming execution versions.
 */
object TaskAPI {
    object Roster : API {
        override val path = "/task/roster"

        /**
         * Holds the IDs of the tasks the gateway offers.
         */
        @Serializable
        data class Response(val ids: List<TaskID>)
    }

    object Stream {
        /**
         * V2 addresses a task by TaskID and passes TaskParameters. requestType carries the KType
         * that SuspendableCloudClient uses to look up the request serializer.
         */
        object V2 : TypedApi<V2.Request, V2.TaskData> {
            override val path = "/task/stream/v2"
            override val httpMethod = HttpMethod.Post
            override val requestType = TypeInfo(typeOf<Request>(), Request::class)
            override val responseType = TypeInfo(typeOf<TaskData>(), TaskData::class)

            @Serializable
            data class Request(val id: TaskID, val parameters: TaskParameters)

            @Serializable
            sealed class TaskData : Data {
                @Serializable
                @SerialName("Content")
                data class Content(val content: String) : TaskData()

                @Serializable
                @SerialName("ExecutionMetadata")
                data class ExecutionMetadata(val attributes: Attributes) : TaskData()

                @Serializable
                @SerialName("QuotaMetadata")
                data class QuotaMetadata(val updated: Long, val spent: Long) : TaskData()

                @Serializable
                @SerialName("FunctionCall")
                data class FunctionCall(val name: String, val content: String) : TaskData()
            }
        }

        /**
         * V3 addresses a task only by its TaskName and sends its parameters as a DataHolder.
         */
        object V3 : TypedApi<V3.Request, V3.TaskData> {
            override val path = "/task/stream/v3"
            override val httpMethod = HttpMethod.Post
            override val requestType = TypeInfo(typeOf<Request>(), Request::class)
            override val responseType = TypeInfo(typeOf<TaskData>(), TaskData::class)

            @Serializable
            data class Request(val task: TaskName, val parameters: DataHolder)

            @Serializable
            sealed class TaskData : Data {
                @Serializable
                @SerialName("Content")
                data class Content(val content: String) : TaskData()

                @Serializable
                @SerialName("FunctionCall")
                data class FunctionCall(val name: String, val content: String) : TaskData()

                @Serializable
                @SerialName("ExecutionMetadata")
                data class ExecutionMetadata(val attributes: DataHolder) : TaskData()

                @Serializable
                @SerialName("QuotaMetadata")
                data class QuotaMetadata(val updated: Long, val spent: Long) : TaskData()

                // FinishMetadata exists only in V3; transform passes its reason string on
                // unchanged.
                @Serializable
                @SerialName("FinishMetadata")
                data class FinishMetadata(val reason: String) : TaskData()

                /**
                 * An event of a type this client does not know; outside the sealed serializer, made only by
                 * [TaskDataSerializer].
                 */
                data class Unknown(val type: String?) : TaskData()
            }

            /**
             * Decodes the known event types with the sealed serializer and any other type to [TaskData.Unknown];
             * [transform] turns the decoded events into model stream data.
             */
            object TaskDataSerializer : KSerializer<TaskData> {
                private val known = TaskData.serializer()
                /**
                 * Element 1 of a sealed class descriptor lists the serial names of its registered
                 * subclasses. That gives Content, FunctionCall, ExecutionMetadata, QuotaMetadata
                 * and FinishMetadata. Unknown is not serializable and is not among them.
                 */
                private val knownTypes = known.descriptor.getElementDescriptor(1).elementNames.toSet()

                /**
                 * Reuses the sealed descriptor, so to a format this serializer describes the same
                 * structure as the plain sealed one.
                 */
                override val descriptor = known.descriptor

                override fun serialize(encoder: Encoder, value: TaskData) = encoder.encodeSerializableValue(known, value)

                override fun deserialize(decoder: Decoder): TaskData {
                    // Only JSON can be read, because the type has to be read before a serializer
                    // is chosen.
                    val input = decoder as? JsonDecoder ?: throw SerializationException("Task data can be read only from JSON")
                    val element = input.decodeJsonElement()
                    // A missing type field or a JSON null yields null, which maps to
                    // Unknown(null); a non-object element makes jsonObject throw.
                    val type = element.jsonObject["type"]?.jsonPrimitive?.contentOrNull
                    // The element is decoded again with the sealed serializer, which reads the
                    // type itself. For example, {"type":"Content","content":"x"} gives
                    // Content("x"), and {"type":"Tokens"} gives Unknown("Tokens").
                    return if (type in knownTypes) input.json.decodeFromJsonElement(known, element) else TaskData.Unknown(type)
                }

                /**
                 * The when is exhaustive over the sealed class, so a new TaskData subclass needs a
                 * branch here.
                 */
                fun transform(data: TaskData): v3.TaskStreamData = when (data) {
                    is TaskData.Content -> v3.TaskStreamText(data.content)
                    is TaskData.FunctionCall -> v3.TaskStreamFunctionCall(data.name, data.content)
                    is TaskData.ExecutionMetadata -> v3.TaskStreamExecutionMetadata(data.attributes)
                    is TaskData.QuotaMetadata -> v3.TaskStreamQuotaMetaData(data.updated, data.spent)
                    is TaskData.FinishMetadata -> v3.TaskStreamFinishMetadata(data.reason)
                    is TaskData.Unknown -> v3.TaskStreamUnknownData(data.type)
                }
            }
        }
    }
}
