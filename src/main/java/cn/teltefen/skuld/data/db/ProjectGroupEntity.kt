/*
 * Stores one project group as a project_groups row keyed by a text id; seq defaults to SEQ_LOCAL,
 * and the class is also serializable.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** A named group of projects. */
@Serializable
@Entity(
  tableName = "project_groups",
)
data class ProjectGroupEntity(
  @PrimaryKey val id: String,
  val seq: Long = SEQ_LOCAL,
  val updatedAt: String,
  val name: String,
  val sortKey: String,
)
