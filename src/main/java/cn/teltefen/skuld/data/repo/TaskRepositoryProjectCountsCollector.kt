package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import kotlinx.coroutines.flow.FlowCollector

class TaskRepositoryProjectCountsCollector(
    private val downstream: FlowCollector<Map<String, Int>>) :
    FlowCollector<List<TaskEntity>> {
    /**
     * Emits the open (STATUS_ACTIVE) task count per project for every upstream value.
     */
    override suspend fun emit(value: List<TaskEntity>) {
        downstream.emit(value.filter { it.status == STATUS_ACTIVE }.mapNotNull { it.projectId }.groupingBy { it }.eachCount())
    }
}
