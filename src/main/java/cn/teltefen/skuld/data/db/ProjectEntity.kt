package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import cn.teltefen.skuld.data.model.VIEW_MODE_LIST
import kotlinx.serialization.Serializable

/** 项目缓存。 */
@Serializable
@Entity(tableName = "projects", indices = [Index("groupId"), Index("seq")])
data class ProjectEntity(
    @PrimaryKey val id: String,
    val seq: Long = SEQ_LOCAL,
    val updatedAt: String,
    val name: String,
    val color: String = "",
    val groupId: String? = null,
    val viewMode: Int = VIEW_MODE_LIST,
    val sortKey: String,
    val isInbox: Boolean = false,
    val archivedAt: String? = null,
)
