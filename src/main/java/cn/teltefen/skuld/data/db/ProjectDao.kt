package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    /**
     * REPLACE makes this an upsert keyed on id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ProjectEntity)

    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun get(id: String): ProjectEntity?

    /**
     * Archived projects are left out; [all] includes them.
     */
    @Query("SELECT * FROM projects WHERE archivedAt IS NULL ORDER BY sortKey, id")
    fun watchAll(): Flow<List<ProjectEntity>>

    @Query("SELECT * FROM projects")
    suspend fun all(): List<ProjectEntity>

    @Query("SELECT * FROM projects WHERE isInbox = 1 LIMIT 1")
    suspend fun inbox(): ProjectEntity?

    /**
     * Emits null while there is no inbox row.
     */
    @Query("SELECT * FROM projects WHERE isInbox = 1 LIMIT 1")
    fun watchInbox(): Flow<ProjectEntity?>

    @Query("DELETE FROM projects WHERE id = :id")
    suspend fun delete(id: String)
}
