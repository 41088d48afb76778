package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MetaDao {
    /**
     * The stored value, or null when the key has never been put.
     */
    @Query("SELECT value FROM meta WHERE `key` = :key")
    suspend fun get(key: String): String?

    /**
     * REPLACE overwrites the value of an existing key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: MetaEntry)
}
