package cn.teltefen.skuld.data.db

import kotlinx.serialization.Serializable

/**
 * A task record, serialized flat with kotlinx.serialization.
 */
@Serializable
data class TaskEntity(
  val id: String,
  val seq: Long = 0,
  val updatedAt: String,
  val projectId: String? = null,
  val parentId: String? = null,
  val title: String,
  val content: String = "",
  val status: Int = 0,
  val priority: Int = 0,
  val startAt: String? = null,
  val dueAt: String? = null,
  val isAllDay: Boolean = false,
  val timeZone: String = "",
  val rrule: String = "",
  val repeatFrom: Int = 0,
  val completedAt: String? = null,
  val sortKey: String,
  val kind: Int = 0,
)
