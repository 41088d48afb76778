package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * trigger kind is implicit: `offsetMinutes != null` → relative, `absoluteAt != null` → absolute.
 */
@Entity(tableName = "reminders")
@Serializable
data class ReminderEntity(
    @PrimaryKey val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val taskId: String,
    val offsetMinutes: Int? = null,
    val absoluteAt: String? = null,
    val lastFiredFor: String? = null,
)
