package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * id is the primary key.
 */
@Entity(tableName = "completions")
@Serializable
data class CompletionEntity(
    @PrimaryKey val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val taskId: String,
    val occurrenceAt: String,
    val completedAt: String,
)
