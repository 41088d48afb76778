/*
 * Declares Room access to reminders: upsert on conflict, lookup by id, a task's reminders ordered
 * by offsetMinutes as a one-shot list or a live Flow, and delete by id.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun put(row: ReminderEntity)

  @Query("SELECT * FROM reminders WHERE id = :id") suspend fun get(id: String): ReminderEntity?

  @Query("SELECT * FROM reminders WHERE taskId = :taskId ORDER BY offsetMinutes")
  suspend fun forTask(taskId: String): List<ReminderEntity>

  @Query("SELECT * FROM reminders WHERE taskId = :taskId ORDER BY offsetMinutes")
  fun watchFor(taskId: String): Flow<List<ReminderEntity>>

  /**
   * An id with no row deletes nothing.
   */
  @Query("DELETE FROM reminders WHERE id = :id") suspend fun delete(id: String)
}
