/*
 * Streams task execution results from a cloud gateway as server-sent events and fetches the list
 * of available tasks. Both execute overloads call the inherited receiveContinuousSSE with an
 * endpoint, a request body, a deserializer and request options, then map each decoded event into a
 * model type. The V2 path converts each event kind itself, while the V3 path hands conversion to
 * its serializer's transform. roster makes a plain GET and parses the JSON body into a set of task
 * ids.
 */
package ai.grazie.api.gateway.client.api.task

import ai.grazie.api.gateway.api.task.TaskAPI
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.of
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.roster.TasksRoster
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.json.JSON

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.serializer

/**
 * The base class receives the URL, auth, HTTP client, default JSON codec and auth version V5,
 * which the streaming and get calls below rely on.
 */
class TasksAPIClient(
    url: String, auth: AuthType, client: SuspendableHTTPClient,
    override var annotationLogger: AnnotationLogger,

    ) : SuspendableCloudClient(url, auth, client, JSON.Default, AuthVersion.V5), SuspendableTasksService {
    override suspend fun execute(call: TaskCall): Flow<TaskStreamData> =
        receiveContinuousSSE(
            TaskAPI.Stream.V2,
            TaskAPI.Stream.V2.Request(call.id, call.parameters),
            serializer<TaskAPI.Stream.V2.TaskData>(),
            RequestOptions(),
        ).map {
            // Each of the four V2 event kinds maps to one stream type: content becomes text, and
            // quota events carry their updated and spent values.
            when (it) {
                is TaskAPI.Stream.V2.TaskData.Content ->
                    TaskStreamText(it.content)
                is TaskAPI.Stream.V2.TaskData.ExecutionMetadata ->
                    TaskStreamExecutionMetadata(it.attributes)
                is TaskAPI.Stream.V2.TaskData.QuotaMetadata ->
                    TaskStreamQuotaMetaData(it.updated, it.spent)
                is TaskAPI.Stream.V2.TaskData.FunctionCall ->
                    TaskStreamFunctionCall(it.name, it.content)
            }
        }

    override suspend fun execute(
        taskName: TaskName,
        taskTag: TaskTag?,
        parameters: DataHolder,
    ): Flow<ai.grazie.model.task.data.v3.TaskStreamData> {
        // One serializer object both decodes raw events and, inside map, transforms them, so it is
        // held in a single value.
        val serializer = TaskAPI.Stream.V3.TaskDataSerializer
        return receiveContinuousSSE(
            TaskAPI.Stream.V3,
            TaskAPI.Stream.V3.Request(taskName, parameters),
            serializer,
            execV3Options(taskTag)
        ).map {
            serializer.transform(it)
        }
    }

    // Passes the task tag, if any, as a request header
    private fun execV3Options(taskTag: TaskTag?): RequestOptions {
        // A null tag yields default options with no extra header.
        return if (taskTag != null)
            RequestOptions(
                HeaderCollection.of(
                    "Grazie-Task-Tag" to listOf(taskTag.tag),
                )
            )
        else
            RequestOptions()
    }

    override suspend fun roster(): TasksRoster {
        // Duplicate ids in the response collapse into one entry when turned into a set, and a
        // response without content throws at the non-null assertion.
        return TasksRoster.of(
            JSON.Default.parse(serializer<TaskAPI.Roster.Response>(), get(TaskAPI.Roster).content!!).ids.toSet()
        )
    }
}
