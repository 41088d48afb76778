package cn.teltefen.skuld.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new upstream collection through a wrapping collector.
 */
class TaskRepositorySpecialMap1(private val upstream: Flow<Map<String, Int>>) :
    Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) =
        upstream.collect(TaskRepositorySpecialMap1Collector(collector))
}
