package cn.teltefen.skuld.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * Appends an op; its seq is assigned by SQLite.
     */
    @Insert
    suspend fun add(op: OutboxOp)

    /**
     * The oldest [limit] ops, in write order.
     */
    @Query("SELECT * FROM outbox ORDER BY seq LIMIT :limit")
    suspend fun batch(limit: Int): List<OutboxOp>

    @Query("DELETE FROM outbox WHERE seq IN (:seqs)")
    suspend fun deleteAll(seqs: List<Long>)

    /**
     * The queued ops for one row, in write order.
     */
    @Query("SELECT * FROM outbox WHERE tableName = :table AND rowId = :rowId ORDER BY seq")
    suspend fun pendingFor(table: String, rowId: String): List<OutboxOp>

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Int

    /**
     * Emits the number of queued ops again whenever the outbox changes.
     */
    @Query("SELECT COUNT(*) FROM outbox")
    fun watchCount(): Flow<Int>
}
