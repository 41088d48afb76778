package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits open-task (STATUS_ACTIVE) counts per project; unassigned tasks and projects with no open tasks
 * are omitted.
 */
private class TaskRepositoryOpenCountsCollector(
    private val collector: FlowCollector<Map<String, Int>>
) : FlowCollector<List<TaskEntity>> {
    override suspend fun emit(value: List<TaskEntity>) {
        collector.emit(value.filter { t -> t.status == STATUS_ACTIVE && t.projectId != null }.groupingBy { t -> t.projectId!! }.eachCount())
    }
}
