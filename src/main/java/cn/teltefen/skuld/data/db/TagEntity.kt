package cn.teltefen.skuld.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** Tag. `parentId` null = top level. */
@Serializable
@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val name: String,
    val color: String = "",
    @ColumnInfo(index = true) val parentId: String? = null,
    val sortKey: String,
)
