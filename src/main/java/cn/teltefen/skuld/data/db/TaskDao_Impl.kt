/*
 * Converts rows of the SQLite tasks table to TaskEntity values and back, using Room's connection
 * helpers over the one RoomDatabase given to the constructor. Writes go through a single insert
 * adapter that binds all eighteen columns in a fixed order. Each read follows the same steps:
 * prepare the SQL, bind any argument, find each column's position by name, step through the rows
 * to build TaskEntity objects, and close the statement in a finally block. The suspend methods run
 * once through performSuspending. The Flow-returning methods hand the same kind of block to
 * createFlow, which runs it again whenever the tasks table is reported as changed. The class keeps
 * no state between calls beyond the database and the adapter, so its methods can be called in any
 * order.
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

/**
 * Every method borrows a connection from the database passed in for the length of one call. Each
 * prepared statement is closed before the method returns, so no statement or cursor outlives a
 * call.
 */
@Suppress("ClassName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "UNCHECKED_CAST", "UNREACHABLE_CODE", "UNUSED_ANONYMOUS_PARAMETER", "DEPRECATION")
public class TaskDao_Impl(
  private val __db: RoomDatabase,
) : TaskDao {
  /**
   * Holds the INSERT text and the binder that put relies on. Its insert call prepares createQuery
   * on the given connection, runs bind with the entity and steps the statement once.
   */
  private val __insertAdapterOfTaskEntity: EntityInsertAdapter<TaskEntity> = object : EntityInsertAdapter<TaskEntity>() {
    // OR REPLACE makes put an upsert. A row that clashes on the primary key or a unique constraint
    // is deleted and the new one inserted, so writing a TaskEntity whose key already exists
    // overwrites every column instead of failing. The order of the column list fixes the
    // placeholder numbers used in bind, so adding or moving a column means editing both together.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tasks` (`id`,`seq`,`updatedAt`,`projectId`,`parentId`,`title`,`content`,`status`,`priority`,`startAt`,`dueAt`,`isAllDay`,`timeZone`,`rrule`,`repeatFrom`,`completedAt`,`sortKey`,`kind`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are 1-based and follow the column list above: 1 is id, 4 is projectId, 12 is
    // isAllDay and 18 is kind. A number that points at the wrong slot silently stores a value in
    // the wrong column.
    protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.seq)
      statement.bindText(3, entity.updatedAt)
      // Nullable fields are read once into a local so the null test and the bind use the same
      // value. A null becomes an explicit bindNull, because bindText takes only a non-null String.
      val _tmpProjectId: String? = entity.projectId
      if (_tmpProjectId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpProjectId)
      }
      val _tmpParentId: String? = entity.parentId
      if (_tmpParentId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpParentId)
      }
      statement.bindText(6, entity.title)
      statement.bindText(7, entity.content)
      // status is an Int widened to Long for SQLite's integer binding. Readers narrow it back with
      // toInt(), so any Int value round-trips unchanged.
      statement.bindLong(8, entity.status.toLong())
      statement.bindLong(9, entity.priority.toLong())
      val _tmpStartAt: String? = entity.startAt
      if (_tmpStartAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpStartAt)
      }
      val _tmpDueAt: String? = entity.dueAt
      if (_tmpDueAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpDueAt)
      }
      // SQLite has no boolean type, so isAllDay is stored as 1 or 0. Readers treat any non-zero
      // value as true.
      statement.bindLong(12, if (entity.isAllDay) 1L else 0L)
      statement.bindText(13, entity.timeZone)
      statement.bindText(14, entity.rrule)
      // repeatFrom, like status, priority and kind, is stored as an integer and read back with
      // toInt().
      statement.bindLong(15, entity.repeatFrom.toLong())
      val _tmpCompletedAt: String? = entity.completedAt
      if (_tmpCompletedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpCompletedAt)
      }
      statement.bindText(17, entity.sortKey)
      statement.bindLong(18, entity.kind.toLong())
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the insert happens inside a write
   * transaction and suspends instead of blocking the caller. A committed change to tasks is what
   * makes the Flow-returning methods below run their queries again.
   */
  public override suspend fun put(row: TaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskEntity.insert(_connection, row)
  }

  /**
   * Returns the row whose id equals the argument, or null when none matches. It runs read-only and
   * outside a transaction.
   */
  public override suspend fun get(id: String): TaskEntity? {
    // The ? placeholder keeps id out of the SQL text, so any string, including one with quotes, is
    // compared literally against the column.
    val _sql: String = "SELECT * FROM tasks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex starts at 1 because SQLite placeholders are 1-based, and this query has only
        // the one for id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are found by name in the result of SELECT *, so the code doesn't depend on the
        // table's physical column order. If a column is missing, the lookup throws here, before
        // any row is read, instead of filling a field with the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          // seq is kept as a Long, so unlike the Int fields it is never narrowed.
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          // Nullable columns are checked with isNull first, so a stored NULL becomes a Kotlin
          // null. The same check guards parentId, startAt, dueAt and completedAt.
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          // toInt() keeps only the low 32 bits, so a stored value outside the Int range wraps. For
          // example, 4294967298 (2^32 + 2) reads back as 2.
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          // Maps 1 to true, 0 to false, and any other stored number, such as 2 or -1, to true.
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          // Arguments are positional and must follow TaskEntity's constructor order. That order
          // matches the INSERT column list, so a new column has to be added in the same place in
          // both.
          _result = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
        } else {
          // No matching row leaves the result null, which is the only way get signals a missing
          // task.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as get, but as a Flow. createFlow runs the block when the Flow is
   * collected and again each time the tasks table is invalidated, then emits the fresh row. Any
   * committed write to tasks triggers a re-run, even one that touches other rows, so a collector
   * may see an unchanged value again.
   */
  public override fun watch(id: String): Flow<TaskEntity?> {
    val _sql: String = "SELECT * FROM tasks WHERE id = ?"
    // inTransaction is false, so each re-run is a plain read. The array names tasks as the only
    // table whose changes cause a re-run.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is captured once when watch is called and rebound on every re-run, so one Flow
        // always tracks the same task.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _result = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
        } else {
          // Emits null both when the id never existed and after the row is deleted. The emitted
          // value alone can't tell these two cases apart.
          _result = null
        }
        _result
      } finally {
        // Each re-run prepares and closes its own statement, so nothing is held open between
        // emissions.
        _stmt.close()
      }
    }
  }

  /**
   * Loads every row of tasks in a single read-only call. There is no ORDER BY, so the list order
   * is whatever SQLite returns and can't be relied on. An empty table gives an empty list, never
   * null.
   */
  public override suspend fun all(): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // Steps until step() returns false and builds one TaskEntity per row. All of a row's
        // values are read before the next step moves the cursor.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        // A new list is built on every call. Edits the caller makes to it don't touch the database
        // or later results.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow form of all. It emits the whole unordered table when collected and again after every
   * change to tasks, so each emission scans the full table and builds a fresh list of every row.
   */
  public override fun watchAll(): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // The same row-reading loop as in all, run again on each invalidation.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        // Every emission is a separate list instance, even when its contents equal the previous
        // one.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only rows whose parentId is NULL, that is, tasks with no parent. The filter uses IS NULL
   * because parentId = NULL is never true in SQL.
   */
  public override fun watchTopLevel(): Flow<List<TaskEntity>> {
    // Rows are ordered by sortKey, and equal sortKeys are broken by id, so the order is stable
    // from one emission to the next. sortKey is stored as text, so the comparison is string-wise:
    // "10" sorts before "9".
    val _sql: String = "SELECT * FROM tasks WHERE parentId IS NULL ORDER BY sortKey, id"
    // The query re-runs after any change to tasks, including changes to subtasks. Such a change
    // leaves this result the same but can still produce a new emission.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // Rows arrive already in sortKey, id order, so appending them in turn keeps that order in
        // the list.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          // The WHERE clause means parentId is NULL for every row here, so this branch always
          // yields null.
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the direct children of one parent, ordered the same way as the top-level list: by
   * sortKey compared as text, then by id. Only one level is returned, so children of children need
   * their own call. parentId is non-null, so this can't fetch top-level rows; watchTopLevel covers
   * that case.
   */
  public override fun watchSubtasks(parentId: String): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks WHERE parentId = ? ORDER BY sortKey, id"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A parent id with no children, or one that doesn't exist, gives an empty list rather than
        // an error.
        _stmt.bindText(_argIndex, parentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // A shared sortKey between siblings is settled by id, so two children with equal keys
        // still keep a fixed relative order.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the same children as watchSubtasks, but without ORDER BY. The order it
   * returns can therefore differ from the Flow's, and callers that need the displayed order have
   * to sort by sortKey and id themselves.
   */
  public override suspend fun subtasks(parentId: String): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks WHERE parentId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parent id is bound as text and compared with = against the parentId column.
        _stmt.bindText(_argIndex, parentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // Each matching child is read in full, including its own parentId, which equals the
        // argument on every row returned.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        // An empty list means the parent has no direct children in the table.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every task whose projectId equals the argument, whether it is top-level or a subtask.
   * Rows with a NULL projectId never match, because = against NULL is never true. The order is
   * unspecified, since there is no ORDER BY.
   */
  public override suspend fun inProject(projectId: String): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks WHERE projectId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The project id is bound like the other string arguments, so it is matched exactly,
        // including case and spaces.
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "isAllDay")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfRrule: Int = getColumnIndexOrThrow(_stmt, "rrule")
        val _columnIndexOfRepeatFrom: Int = getColumnIndexOrThrow(_stmt, "repeatFrom")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<TaskEntity> = mutableListOf()
        // Subtasks and their parents arrive mixed together; rebuilding a tree from them means
        // grouping on parentId.
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStartAt: String?
          if (_stmt.isNull(_columnIndexOfStartAt)) {
            _tmpStartAt = null
          } else {
            _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          }
          val _tmpDueAt: String?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getText(_columnIndexOfDueAt)
          }
          val _tmpIsAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp != 0
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpRrule: String
          _tmpRrule = _stmt.getText(_columnIndexOfRrule)
          val _tmpRepeatFrom: Int
          _tmpRepeatFrom = _stmt.getLong(_columnIndexOfRepeatFrom).toInt()
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          _item = TaskEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpProjectId,_tmpParentId,_tmpTitle,_tmpContent,_tmpStatus,_tmpPriority,_tmpStartAt,_tmpDueAt,_tmpIsAllDay,_tmpTimeZone,_tmpRrule,_tmpRepeatFrom,_tmpCompletedAt,_tmpSortKey,_tmpKind)
          _result.add(_item)
        }
        // A project with no tasks, or an unknown project id, gives an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the rows whose id matches, inside a write transaction, so watchers of tasks run their
   * queries again afterwards. A missing id changes nothing and raises no error.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM tasks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE returns no rows, so one step() runs it to completion. Its Boolean result is not
        // used.
        _stmt.step()
      } finally {
        // The statement is closed even if the step throws, for example on a constraint failure.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Tells Room which type converter classes this DAO depends on. The list is empty because every
     * field above is bound directly as text, an integer or null.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
