/*
 * Passes each emitted task list downstream filtered to open tasks without a due date; an empty
 * input, or one with no matches, still emits an empty list.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import kotlinx.coroutines.flow.FlowCollector

class TaskRepositoryUnscheduledTasksCollector(
    private val downstream: FlowCollector<List<TaskEntity>>) :
    FlowCollector<List<TaskEntity>> {
    override suspend fun emit(value: List<TaskEntity>) {
        // Undated tasks that are still open (STATUS_ACTIVE)
        downstream.emit(value.filter { it.dueAt == null && it.status == STATUS_ACTIVE })
    }
}
