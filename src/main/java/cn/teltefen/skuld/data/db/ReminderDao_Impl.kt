/*
 * Stores and reads reminder rows in the reminders table of a RoomDatabase, implementing
 * ReminderDao. Writes go through one insert adapter built in init. Each read prepares a statement
 * on a connection supplied by performSuspending or createFlow, binds its single argument, resolves
 * column indexes by name, maps rows to ReminderEntity and closes the statement in a finally block.
 * watchFor and forTask run the same query, but watchFor returns a Flow that re-runs it whenever
 * the reminders table changes, while forTask reads it once.
 */
package cn.teltefen.skuld.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReminderDao_Impl(
  __db: RoomDatabase,
) : ReminderDao {
  /**
   * Database that supplies every connection; the adapter and all queries share it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put call, so the insert SQL and binding order are
   * defined in one place.
   */
  private val __insertAdapterOfReminderEntity: EntityInsertAdapter<ReminderEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfReminderEntity = object : EntityInsertAdapter<ReminderEntity>() {
      // INSERT OR REPLACE turns a unique-key conflict into a replacement of the old row instead of
      // an error, so put works as an upsert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `reminders` (`id`,`seq`,`updatedAt`,`taskId`,`offsetMinutes`,`absoluteAt`,`lastFiredFor`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above, so reordering the columns in
      // the SQL means renumbering these binds.
      protected override fun bind(statement: SQLiteStatement, entity: ReminderEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        statement.bindText(4, entity.taskId)
        val _tmpOffsetMinutes: Int? = entity.offsetMinutes
        // The three nullable fields bind SQL NULL explicitly when absent; the read side uses
        // isNull to map those back to Kotlin null.
        if (_tmpOffsetMinutes == null) {
          statement.bindNull(5)
        } else {
          // Widened to Long because integers are bound as 64-bit; reads narrow back with toInt.
          statement.bindLong(5, _tmpOffsetMinutes.toLong())
        }
        val _tmpAbsoluteAt: String? = entity.absoluteAt
        if (_tmpAbsoluteAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAbsoluteAt)
        }
        val _tmpLastFiredFor: String? = entity.lastFiredFor
        if (_tmpLastFiredFor == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastFiredFor)
        }
      }
    }
  }

  /**
   * The flags are isReadOnly = false and inTransaction = true, so the insert runs on a writable
   * connection inside a transaction.
   */
  public override suspend fun put(row: ReminderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReminderEntity.insert(_connection, row)
  }

  public override suspend fun get(id: String): ReminderEntity? {
    val _sql: String = "SELECT * FROM reminders WHERE id = ?"
    // Read-only and outside a transaction: a single SELECT needs neither a writer nor atomicity
    // across statements.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by column name, so mapping does not depend on the column order of
        // SELECT *; a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
        val _columnIndexOfAbsoluteAt: Int = getColumnIndexOrThrow(_stmt, "absoluteAt")
        val _columnIndexOfLastFiredFor: Int = getColumnIndexOrThrow(_stmt, "lastFiredFor")
        val _result: ReminderEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOffsetMinutes: Int?
          if (_stmt.isNull(_columnIndexOfOffsetMinutes)) {
            _tmpOffsetMinutes = null
          } else {
            _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
          }
          val _tmpAbsoluteAt: String?
          if (_stmt.isNull(_columnIndexOfAbsoluteAt)) {
            _tmpAbsoluteAt = null
          } else {
            _tmpAbsoluteAt = _stmt.getText(_columnIndexOfAbsoluteAt)
          }
          val _tmpLastFiredFor: String?
          if (_stmt.isNull(_columnIndexOfLastFiredFor)) {
            _tmpLastFiredFor = null
          } else {
            _tmpLastFiredFor = _stmt.getText(_columnIndexOfLastFiredFor)
          }
          _result = ReminderEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOffsetMinutes,_tmpAbsoluteAt,_tmpLastFiredFor)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, index lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun watchFor(taskId: String): Flow<List<ReminderEntity>> {
    // In ascending SQLite order NULL sorts first, so offsets null, 10 and 5 come back as null, 5,
    // 10.
    val _sql: String = "SELECT * FROM reminders WHERE taskId = ? ORDER BY offsetMinutes"
    // The false means no transaction, and the table array names what to observe: any write to
    // reminders makes the Flow run this block again and emit a fresh list.
    return createFlow(__db, false, arrayOf("reminders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
        val _columnIndexOfAbsoluteAt: Int = getColumnIndexOrThrow(_stmt, "absoluteAt")
        val _columnIndexOfLastFiredFor: Int = getColumnIndexOrThrow(_stmt, "lastFiredFor")
        val _result: MutableList<ReminderEntity> = mutableListOf()
        // Steps until the result set is exhausted; a taskId with no reminders gives an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: ReminderEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOffsetMinutes: Int?
          if (_stmt.isNull(_columnIndexOfOffsetMinutes)) {
            _tmpOffsetMinutes = null
          } else {
            _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
          }
          val _tmpAbsoluteAt: String?
          if (_stmt.isNull(_columnIndexOfAbsoluteAt)) {
            _tmpAbsoluteAt = null
          } else {
            _tmpAbsoluteAt = _stmt.getText(_columnIndexOfAbsoluteAt)
          }
          val _tmpLastFiredFor: String?
          if (_stmt.isNull(_columnIndexOfLastFiredFor)) {
            _tmpLastFiredFor = null
          } else {
            _tmpLastFiredFor = _stmt.getText(_columnIndexOfLastFiredFor)
          }
          _item = ReminderEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOffsetMinutes,_tmpAbsoluteAt,_tmpLastFiredFor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and ordering as watchFor, returned as a single snapshot that later writes do not
   * update.
   */
  public override suspend fun forTask(taskId: String): List<ReminderEntity> {
    val _sql: String = "SELECT * FROM reminders WHERE taskId = ? ORDER BY offsetMinutes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
        val _columnIndexOfAbsoluteAt: Int = getColumnIndexOrThrow(_stmt, "absoluteAt")
        val _columnIndexOfLastFiredFor: Int = getColumnIndexOrThrow(_stmt, "lastFiredFor")
        val _result: MutableList<ReminderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReminderEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpOffsetMinutes: Int?
          if (_stmt.isNull(_columnIndexOfOffsetMinutes)) {
            _tmpOffsetMinutes = null
          } else {
            _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
          }
          val _tmpAbsoluteAt: String?
          if (_stmt.isNull(_columnIndexOfAbsoluteAt)) {
            _tmpAbsoluteAt = null
          } else {
            _tmpAbsoluteAt = _stmt.getText(_columnIndexOfAbsoluteAt)
          }
          val _tmpLastFiredFor: String?
          if (_stmt.isNull(_columnIndexOfLastFiredFor)) {
            _tmpLastFiredFor = null
          } else {
            _tmpLastFiredFor = _stmt.getText(_columnIndexOfLastFiredFor)
          }
          _item = ReminderEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpOffsetMinutes,_tmpAbsoluteAt,_tmpLastFiredFor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction; an id that matches no row deletes nothing and returns
   * normally.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM reminders WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // For a DELETE, one step executes the statement; its return value carries no data and is
        // ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to String, Long or Int? directly, so no type converter
     * classes are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
