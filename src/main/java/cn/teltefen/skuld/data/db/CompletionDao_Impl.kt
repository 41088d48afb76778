/*
 * Implements CompletionDao over a Room database for the completions table, turning each call into
 * a prepared SQLite statement on a connection that performSuspending or createFlow hands out.
 * Writes go through a shared insert adapter, or through a DELETE, on a writable connection inside
 * a transaction. Reads bind their arguments, find each column's position by name and copy every
 * returned row into a CompletionEntity. Every statement is closed in a finally block, so a failed
 * bind or read still releases it. watchAll is the only method that returns a Flow; the others are
 * one-shot suspend calls.
 */
package cn.teltefen.skuld.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class CompletionDao_Impl(
  private val db: RoomDatabase,
) : CompletionDao {
  /**
   * Built once per DAO and reused by every put: Room prepares the SQL from createQuery on the
   * given connection and calls bind with the entity.
   */
  private val insertAdapter: EntityInsertAdapter<CompletionEntity> = object :
      EntityInsertAdapter<CompletionEntity>() {
    // OR REPLACE makes a write whose id already exists overwrite that row instead of failing, so
    // put serves as both insert and update.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `completions` (`id`,`seq`,`updatedAt`,`taskId`,`occurrenceAt`,`completedAt`) VALUES (?,?,?,?,?,?)"

    // Placeholders are 1-based and follow the column list in createQuery, so adding or reordering
    // a column means changing both together. For example, index 2 is seq, the only Long.
    protected override fun bind(statement: SQLiteStatement, entity: CompletionEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.seq)
      statement.bindText(3, entity.updatedAt)
      statement.bindText(4, entity.taskId)
      statement.bindText(5, entity.occurrenceAt)
      statement.bindText(6, entity.completedAt)
    }
  }

  /**
   * The flags are isReadOnly and inTransaction, so this runs on a writable connection inside a
   * transaction. That write to completions is what makes the flow from watchAll query again.
   */
  public override suspend fun put(row: CompletionEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, row)
  }

  public override suspend fun get(id: String): CompletionEntity? {
    val _sql: String = "SELECT * FROM completions WHERE id = ?"
    // Read-only and without a transaction, because a single SELECT needs neither.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Positions are found by name because SELECT * returns columns in table order. A missing
        // column throws rather than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOccurrenceAt: Int = getColumnIndexOrThrow(_stmt, "occurrenceAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: CompletionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOccurrenceAt: String
          _tmpOccurrenceAt = _stmt.getText(_columnIndexOfOccurrenceAt)
          val _tmpCompletedAt: String
          _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          _result = CompletionEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOccurrenceAt,_tmpCompletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches both strings exactly, so the same instant written in a different text form will not be
   * found.
   */
  public override suspend fun forOccurrence(taskId: String, occurrenceAt: String): CompletionEntity? {
    // A unique index on (taskId, occurrenceAt) allows at most one matching row.
    val _sql: String = "SELECT * FROM completions WHERE taskId = ? AND occurrenceAt = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 2
        _stmt.bindText(_argIndex, occurrenceAt)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOccurrenceAt: Int = getColumnIndexOrThrow(_stmt, "occurrenceAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: CompletionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOccurrenceAt: String
          _tmpOccurrenceAt = _stmt.getText(_columnIndexOfOccurrenceAt)
          val _tmpCompletedAt: String
          _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          _result = CompletionEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOccurrenceAt,_tmpCompletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no ORDER BY, so callers get rows in whatever order SQLite returns them. An unknown taskId
   * gives an empty list, not null.
   */
  public override suspend fun forTask(taskId: String): List<CompletionEntity> {
    val _sql: String = "SELECT * FROM completions WHERE taskId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOccurrenceAt: Int = getColumnIndexOrThrow(_stmt, "occurrenceAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<CompletionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompletionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOccurrenceAt: String
          _tmpOccurrenceAt = _stmt.getText(_columnIndexOfOccurrenceAt)
          val _tmpCompletedAt: String
          _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          _item = CompletionEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOccurrenceAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun watchAll(): Flow<List<CompletionEntity>> {
    val _sql: String = "SELECT * FROM completions"
    // Room runs this block again and emits a fresh full list whenever the completions table is
    // written. The false means the query does not run inside a transaction.
    return createFlow(db, false, arrayOf("completions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOccurrenceAt: Int = getColumnIndexOrThrow(_stmt, "occurrenceAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<CompletionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompletionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOccurrenceAt: String
          _tmpOccurrenceAt = _stmt.getText(_columnIndexOfOccurrenceAt)
          val _tmpCompletedAt: String
          _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          _item = CompletionEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOccurrenceAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM completions WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step executes the DELETE, which yields no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no type converters, because every column maps directly to a String or a Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
