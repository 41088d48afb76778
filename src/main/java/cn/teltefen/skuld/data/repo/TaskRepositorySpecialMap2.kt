package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map a `List<TaskEntity>` subset. Lightweight wrapper to get the mapped flow type. */
class TaskRepositorySpecialMap2(private val upstream: Flow<List<TaskEntity>>) :
    Flow<List<TaskEntity>> {
    /**
     * Cold flow: each collect subscribes upstream again, and each list passes through
     * TaskRepositorySpecialMap2Collector's filter.
     */
    override suspend fun collect(collector: FlowCollector<List<TaskEntity>>) =
        upstream.collect(TaskRepositorySpecialMap2Collector(collector))
}
