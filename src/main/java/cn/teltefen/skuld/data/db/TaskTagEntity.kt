/*
 * Room row for task_tags linking one taskId to one tagId, also kotlinx-serializable.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Entity(tableName = "task_tags")
@Serializable
data class TaskTagEntity(
    @PrimaryKey val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val taskId: String,
    val tagId: String,
)
