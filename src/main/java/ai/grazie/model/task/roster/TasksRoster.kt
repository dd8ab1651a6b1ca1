/*
 * A set of task IDs; of only wraps the set.
 */
package ai.grazie.model.task.roster

import ai.grazie.model.task.id.TaskID

data class TasksRoster(val ids: Set<TaskID>) {
    companion object {
        fun of(ids: Set<TaskID>): TasksRoster = TasksRoster(ids)
    }
}
