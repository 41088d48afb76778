/*
 * Manages task_tags rows that link a task id to a tag id, with an upsert by id, lookups from
 * either side and a Flow over the whole table.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskTagDao {
    /**
     * REPLACE overwrites any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: TaskTagEntity)

    @Query("DELETE FROM task_tags WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM task_tags WHERE taskId = :taskId")
    suspend fun forTask(taskId: String): List<TaskTagEntity>

    @Query("SELECT * FROM task_tags WHERE tagId = :tagId")
    suspend fun forTag(tagId: String): List<TaskTagEntity>

    @Query("SELECT * FROM task_tags")
    fun watchAll(): Flow<List<TaskTagEntity>>

    @Query("SELECT * FROM task_tags WHERE id = :id")
    suspend fun get(id: String): TaskTagEntity?
}
