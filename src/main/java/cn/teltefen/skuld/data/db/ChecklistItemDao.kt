/*
 * Declares Room access to checklist rows: an upsert, a lookup by id, per-task reads as a live
 * sorted Flow or a one-shot list, and delete by id.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChecklistItemDao {
    /**
     * REPLACE makes put an upsert that overwrites the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ChecklistItemEntity)

    @Query("SELECT * FROM checklist_items WHERE id = :id")
    suspend fun get(id: String): ChecklistItemEntity?

    @Query("SELECT * FROM checklist_items WHERE taskId = :taskId ORDER BY sortKey, id")
    fun watchFor(taskId: String): Flow<List<ChecklistItemEntity>>

    @Query("SELECT * FROM checklist_items WHERE taskId = :taskId")
    suspend fun forTask(taskId: String): List<ChecklistItemEntity>

    @Query("DELETE FROM checklist_items WHERE id = :id")
    suspend fun delete(id: String)
}
