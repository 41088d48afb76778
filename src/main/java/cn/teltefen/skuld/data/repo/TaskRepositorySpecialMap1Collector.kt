package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import kotlinx.coroutines.flow.FlowCollector

class TaskRepositorySpecialMap1Collector<T>(
    private val downstream: FlowCollector<Map<String, Int>>) :
    FlowCollector<T> {
    /**
     * Emits the open (STATUS_ACTIVE) task count per project for every upstream value.
     */
    override suspend fun emit(value: T) {
        val list = value as List<TaskEntity>
        downstream.emit(list.filter { it.status == STATUS_ACTIVE }.mapNotNull { it.projectId }.groupingBy { it }.eachCount())
    }
}
