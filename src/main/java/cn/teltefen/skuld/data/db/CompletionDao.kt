package cn.teltefen.skuld.data.db

import kotlinx.coroutines.flow.Flow

interface CompletionDao {
    suspend fun put(row: CompletionEntity)

    /**
     * Returns null when no completion has this id.
     */
    suspend fun get(id: String): CompletionEntity?

    /** The completion recorded for one occurrence of a task, if any. */
    suspend fun forOccurrence(taskId: String, occurrenceAt: String): CompletionEntity?

    suspend fun forTask(taskId: String): List<CompletionEntity>

    suspend fun delete(id: String)

    /**
     * Each emission is a list of completions, not a single row.
     */
    fun watchAll(): Flow<List<CompletionEntity>>
}
