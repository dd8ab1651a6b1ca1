package ai.grazie.model.task

import ai.grazie.model.task.data.toTaskStreamDataV3
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.exec.StreamDataTasksExecutor
import ai.grazie.model.task.exec.toTaskParameters
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.roster.TasksRoster
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Tasks service that allows execute tasks.
 */
interface SuspendableTasksService : StreamDataTasksExecutor {

    /**
     * @return Roster of the available tasks.
     */
    public suspend fun roster(): TasksRoster

    /**
     * Executes task with identifier that consists of [taskName] and [taskTag].
     * When [taskTag] is null, the default tag is used.
     *
     * The stream data produced by the execution is converted to the v3 [TaskStreamData] flow.
     *
     * @param taskName Name of the task to execute.
     * @param taskTag Tag of the task to execute from the tag set of the task.
     * @param parameters Task parameters to use as data for actual execution.
     */
    public suspend fun execute(
        taskName: TaskName,
        taskTag: TaskTag?,
        parameters: DataHolder
    ): Flow<TaskStreamData> {
        // A null tag falls back to TaskTag.default, so callers that omit the tag always address
        // the same task variant as one built with the default tag explicitly.
        val taskId = TaskID(taskName, taskTag ?: TaskTag.default)
        // The executor yields legacy stream data; each item is mapped to its v3 counterpart, so
        // the returned flow never carries the legacy types.
        return execute(taskId, parameters.toTaskParameters())
            .map { it.toTaskStreamDataV3() }
    }
}
