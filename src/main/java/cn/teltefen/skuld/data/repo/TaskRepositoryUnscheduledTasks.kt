package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The open tasks with no due date, taken from each upstream task list. */
class TaskRepositoryUnscheduledTasks(private val upstream: Flow<List<TaskEntity>>) :
    Flow<List<TaskEntity>> {
    /**
     * Cold flow: each collect subscribes upstream again, and each list passes through
     * TaskRepositoryUnscheduledTasksCollector's filter.
     */
    override suspend fun collect(collector: FlowCollector<List<TaskEntity>>) =
        upstream.collect(TaskRepositoryUnscheduledTasksCollector(collector))
}
