package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A local write waiting to be pushed. [seq] is assigned by SQLite on insert (leave it 0), so
 * ops read back in seq order are in write order. [op] is [OP_UPSERT] or [OP_DELETE]; [fields]
 * holds the row's wire fields as JSON text and is null for a delete. Not replicated.
 */
@Entity(tableName = "outbox", indices = [Index("tableName", "rowId")])
data class OutboxOp(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val tableName: String,
    val rowId: String,
    val op: String,
    val updatedAt: String,
    val fields: String? = null,
)
