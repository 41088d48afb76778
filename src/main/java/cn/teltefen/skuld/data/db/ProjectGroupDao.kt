/*
 * Room data access for project_groups rows: watchAll streams the ordered list on every table
 * change, all and get read once, put inserts or replaces a row by key, and delete removes one by
 * id.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectGroupDao {
    /**
     * Emits the full list again, ordered by sortKey, whenever the project_groups table changes.
     */
    @Query("SELECT * FROM project_groups ORDER BY sortKey, id")
    fun watchAll(): Flow<List<ProjectGroupEntity>>

    /**
     * One-shot snapshot with the same order as watchAll; id breaks sortKey ties so the order stays
     * stable.
     */
    @Query("SELECT * FROM project_groups ORDER BY sortKey, id")
    suspend fun all(): List<ProjectGroupEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM project_groups WHERE id = :id")
    suspend fun get(id: String): ProjectGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ProjectGroupEntity)

    /**
     * An id with no matching row deletes nothing.
     */
    @Query("DELETE FROM project_groups WHERE id = :id")
    suspend fun delete(id: String)
}
