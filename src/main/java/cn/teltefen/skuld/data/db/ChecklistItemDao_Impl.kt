/*
 * Carries out ChecklistItemDao through Room's SQLite driver API. One insert adapter serves put.
 * Each query prepares its SQL on a connection lent by performSuspending or createFlow, binds its
 * single argument, maps rows to ChecklistItemEntity by column name and closes the statement. Reads
 * run read-only without a transaction, while put and delete run in a write transaction. watchFor
 * alone returns a Flow that reruns its query whenever checklist_items changes. The three readers
 * repeat the same row mapping, so a new column must be added to each of them and to the insert
 * adapter.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ChecklistItemDao_Impl(
  __db: RoomDatabase,
) : ChecklistItemDao {
  /**
   * Every method borrows its connections from this database, and createFlow watches it for changes
   * to the table.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put. It holds the INSERT OR REPLACE text and the
   * mapping from entity fields to its seven placeholders.
   */
  private val __insertAdapterOfChecklistItemEntity: EntityInsertAdapter<ChecklistItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChecklistItemEntity = object : EntityInsertAdapter<ChecklistItemEntity>() {
      // OR REPLACE gives put upsert behaviour: when a row with a conflicting key exists, SQLite
      // deletes it and inserts the new one, so every column is overwritten rather than merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `checklist_items` (`id`,`seq`,`updatedAt`,`taskId`,`title`,`checked`,`sortKey`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and follow the column list in createQuery, from id at 1 to
      // sortKey at 7. Changing one side without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ChecklistItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        // taskId is the only nullable field, so only it needs a bindNull branch. A row stored with
        // a NULL taskId never matches the taskId = ? filters in watchFor or forTask.
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTaskId)
        }
        statement.bindText(5, entity.title)
        // Booleans are stored as INTEGER 1 or 0, which fits the nonzero test used when rows are
        // read back.
        val _tmp: Int = if (entity.checked) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.sortKey)
      }
    }
  }

  /**
   * The flags ask for a write connection inside a transaction. The adapter prepares, binds and
   * runs the insert on that connection.
   */
  public override suspend fun put(row: ChecklistItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChecklistItemEntity.insert(_connection, row)
  }

  public override suspend fun get(id: String): ChecklistItemEntity? {
    val _sql: String = "SELECT * FROM checklist_items WHERE id = ?"
    // Read-only connection with no transaction, because a single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name because SELECT * fixes no column order. If a column is
        // missing, this throws before any row is read, and the finally block still closes the
        // statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: ChecklistItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmp: Int
          // Any nonzero value reads as true, so a stored 2 gives checked = true and a stored 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          val _tmpChecked: Boolean
          _tmpChecked = _tmp != 0
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _result = ChecklistItemEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTitle,_tmpChecked,_tmpSortKey)
        } else {
          _result = null
        }
        // The lambda's last expression is the value that performSuspending returns.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  public override fun watchFor(taskId: String): Flow<List<ChecklistItemEntity>> {
    val _sql: String = "SELECT * FROM checklist_items WHERE taskId = ? ORDER BY sortKey, id"
    // false means no transaction. The array names the table whose changes make the Flow run this
    // block again and emit a fresh list.
    return createFlow(__db, false, arrayOf("checklist_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<ChecklistItemEntity> = mutableListOf()
        // Loops until step() returns false. A task with no rows yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ChecklistItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          val _tmpChecked: Boolean
          _tmpChecked = _tmp != 0
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = ChecklistItemEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTitle,_tmpChecked,_tmpSortKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forTask(taskId: String): List<ChecklistItemEntity> {
    val _sql: String = "SELECT * FROM checklist_items WHERE taskId = ?"
    // Uses the same mapping as watchFor but reads once, and with no ORDER BY the rows come back in
    // whatever order SQLite returns them.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<ChecklistItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChecklistItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          val _tmpChecked: Boolean
          _tmpChecked = _tmp != 0
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = ChecklistItemEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpTaskId,_tmpTitle,_tmpChecked,_tmpSortKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM checklist_items WHERE id = ?"
    // Write connection inside a transaction, as for put.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step() runs the DELETE once and its result is ignored, so an id with no row deletes
        // nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every entity field maps straight to a TEXT or INTEGER column without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
