package cn.teltefen.skuld.ui.detail

import cn.teltefen.skuld.data.db.TaskEntity

import kotlinx.coroutines.flow.FlowCollector

/// Wraps each emitted task in a Loaded state for the downstream collector.
class LoadedMapCollector<T>(private val downstream: FlowCollector<Any?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value becomes Loaded(null); a value that is not a TaskEntity throws
        // ClassCastException.
        downstream.emit(Loaded(task = value as TaskEntity?))
    }
}
