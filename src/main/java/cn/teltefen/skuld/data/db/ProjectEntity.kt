package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** 项目缓存。 */
@Serializable
@Entity(tableName = "projects", indices = [Index("groupId"), Index("seq")])
data class ProjectEntity(
    @PrimaryKey val id: String,
    val seq: Long = 0,
    val updatedAt: String,
    val name: String,
    val color: String = "",
    val groupId: String? = null,
    val viewMode: Int = 0,
    val sortKey: String,
    val isInbox: Boolean = false,
    val archivedAt: String? = null,
)
