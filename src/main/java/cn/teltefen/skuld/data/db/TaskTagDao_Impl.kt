/*
 * Stores and reads task-to-tag links in the Room table task_tags, mapping each row to
 * TaskTagEntity. The database and one insert adapter are set in init and shared by every call. put
 * writes through the adapter inside a write transaction. get, forTask and forTag run one
 * parameterized SELECT each on a read-only connection, and watchAll wraps a full-table SELECT in a
 * Flow. delete removes a row by id. Every method prepares its statement inside the connection
 * block and closes it in finally, even when reading a column throws.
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

@Suppress("ConvertToStringTemplate", "UNCHECKED_CAST")
public class TaskTagDao_Impl(
  __db: RoomDatabase,
) : TaskTagDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by put. INSERT OR REPLACE means a put whose id already exists overwrites
   * that row instead of failing on the primary key.
   */
  private val __insertAdapterOfTaskTagEntity: EntityInsertAdapter<TaskTagEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTaskTagEntity = object : EntityInsertAdapter<TaskTagEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `task_tags` (`id`,`seq`,`updatedAt`,`taskId`,`tagId`) VALUES (?,?,?,?,?)"

      // Bind indices 1 to 5 must follow the column order in createQuery's INSERT. Reordering
      // either one alone would silently store values in the wrong columns, for example a taskId
      // under tagId.
      protected override fun bind(statement: SQLiteStatement, entity: TaskTagEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        statement.bindText(4, entity.taskId)
        statement.bindText(5, entity.tagId)
      }
    }
  }

  /**
   * The false and true mean a writable connection inside a transaction, so the insert either fully
   * lands or is rolled back.
   */
  public override suspend fun put(row: TaskTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskTagEntity.insert(_connection, row)
  }

  public override suspend fun `get`(id: String): TaskTagEntity? {
    val _sql: String = "SELECT * FROM task_tags WHERE id = ?"
    // The true and false mean a read-only connection with no transaction. This is enough for a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are found by name, so the order of SELECT * does not matter. A column missing
        // from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTagId: Int = getColumnIndexOrThrow(_stmt, "tagId")
        val _result: TaskTagEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTagId: String
          _tmpTagId = _stmt.getText(_columnIndexOfTagId)
          _result = TaskTagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTagId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun watchAll(): Flow<List<TaskTagEntity>> {
    val _sql: String = "SELECT * FROM task_tags"
    // The false means no transaction. Room runs the block again whenever task_tags is written, for
    // example after put or delete, and emits a fresh full list each time. An empty table yields an
    // empty list.
    return createFlow(__db, false, arrayOf("task_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTagId: Int = getColumnIndexOrThrow(_stmt, "tagId")
        val _result: MutableList<TaskTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskTagEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTagId: String
          _tmpTagId = _stmt.getText(_columnIndexOfTagId)
          _item = TaskTagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTagId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every link row whose taskId equals the argument. If nothing matches, the loop never
   * runs and the result is an empty list.
   */
  public override suspend fun forTask(taskId: String): List<TaskTagEntity> {
    val _sql: String = "SELECT * FROM task_tags WHERE taskId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTagId: Int = getColumnIndexOrThrow(_stmt, "tagId")
        val _result: MutableList<TaskTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskTagEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTagId: String
          _tmpTagId = _stmt.getText(_columnIndexOfTagId)
          _item = TaskTagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTagId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This mirrors forTask with the filter on tagId, so it lists all tasks attached to one tag.
   */
  public override suspend fun forTag(tagId: String): List<TaskTagEntity> {
    val _sql: String = "SELECT * FROM task_tags WHERE tagId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tagId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTagId: Int = getColumnIndexOrThrow(_stmt, "tagId")
        val _result: MutableList<TaskTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskTagEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTagId: String
          _tmpTagId = _stmt.getText(_columnIndexOfTagId)
          _item = TaskTagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTagId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction like put. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM task_tags WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE. Its boolean result is not used, because a DELETE
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each column binds directly as text or long, so no type converter is needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
