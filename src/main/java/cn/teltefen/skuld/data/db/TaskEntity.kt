package cn.teltefen.skuld.data.db

import cn.teltefen.skuld.data.model.KIND_TASK
import cn.teltefen.skuld.data.model.PRIORITY_NONE
import cn.teltefen.skuld.data.model.REPEAT_FROM_DUE
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import kotlinx.serialization.Serializable

/**
 * A task record, serialized flat with kotlinx.serialization.
 */
@Serializable
data class TaskEntity(
  val id: String,
  val seq: Long = SEQ_LOCAL,
  val updatedAt: String,
  val projectId: String? = null,
  val parentId: String? = null,
  val title: String,
  val content: String = "",
  val status: Int = STATUS_ACTIVE,
  val priority: Int = PRIORITY_NONE,
  val startAt: String? = null,
  val dueAt: String? = null,
  val isAllDay: Boolean = false,
  val timeZone: String = "",
  val rrule: String = "",
  val repeatFrom: Int = REPEAT_FROM_DUE,
  val completedAt: String? = null,
  val sortKey: String,
  val kind: Int = KIND_TASK,
)
