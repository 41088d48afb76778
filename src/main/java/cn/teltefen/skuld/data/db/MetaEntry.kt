package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One local key/value setting of the sync client, such as [META_CURSOR] or [META_CLOCK_OFFSET].
 * Not replicated.
 */
@Entity(tableName = "meta")
data class MetaEntry(
    @PrimaryKey val key: String,
    val value: String,
)
