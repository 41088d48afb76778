/*
 * A cold flow that maps each upstream task list to a String-to-Int map through
 * TaskRepositoryProjectCountsCollector, subscribing upstream again on every collect.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRepositoryProjectCounts(private val upstream: Flow<List<TaskEntity>>) :
    Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) =
        upstream.collect(TaskRepositoryProjectCountsCollector(collector))
}
