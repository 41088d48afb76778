/*
 * Reads and writes rows of the tasks table through Room: one upsert, a delete by id, suspend
 * queries that return a snapshot, and Flow queries that emit again whenever the table changes.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * REPLACE makes put an upsert: a row with the same id is removed and the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: TaskEntity)

    /**
     * Emits null while no row has this id, so an observer also sees the task being deleted.
     */
    @Query("SELECT * FROM tasks WHERE id = :id")
    fun watch(id: String): Flow<TaskEntity?>

    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun get(id: String): TaskEntity?

    @Query("SELECT * FROM tasks")
    suspend fun all(): List<TaskEntity>

    // Top-level tasks only — subtasks (non-null parentId) are excluded.
    @Query("SELECT * FROM tasks WHERE parentId IS NULL")
    fun watchTopLevel(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks")
    fun watchAll(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE parentId = :parentId")
    fun watchSubtasks(parentId: String): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE parentId = :parentId")
    suspend fun subtasks(parentId: String): List<TaskEntity>

    @Query("SELECT * FROM tasks WHERE projectId = :projectId")
    suspend fun inProject(projectId: String): List<TaskEntity>

    @Query("DELETE FROM tasks WHERE id = :id")
    suspend fun delete(id: String)
}
