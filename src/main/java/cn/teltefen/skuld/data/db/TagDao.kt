/*
 * Room DAO for the tags table: watchAll emits the name-sorted list again whenever the table
 * changes, while the suspend reads each return one snapshot. put overwrites a row whose primary
 * key already exists.
 */
package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM tags  ORDER BY name") fun watchAll(): Flow<List<TagEntity>>
    @Query("SELECT * FROM tags") suspend fun all(): List<TagEntity>
    @Query("SELECT * FROM tags WHERE id = :id") suspend fun get(id: String): TagEntity?
    @Query("SELECT * FROM tags WHERE name = :name") suspend fun byName(name: String): TagEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(row: TagEntity)
    /**
     * Deleting an id with no row changes nothing.
     */
    @Query("DELETE FROM tags WHERE id = :id") suspend fun delete(id: String)
}
