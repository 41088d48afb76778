package cn.teltefen.skuld.data.db

import kotlinx.serialization.Serializable

/**
 * A checklist item. When [taskId] is non-null the item belongs to that task; a null [taskId]
 * means the item is not attached to any task.
 */
@Serializable
data class ChecklistItemEntity(
    val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val taskId: String? = null,
    val title: String,
    val checked: Boolean = false,
    val sortKey: String,
)
