package cn.teltefen.skuld.sync

import cn.teltefen.skuld.data.model.SyncTable

/** 拉取到的一行变更。 */
internal data class PulledRow(
    val table: SyncTable,
    val id: String,
    val updatedAt: String,
    val deleted: Boolean,
    val entity: Any?, // 对应的实体，可能为 null
)
