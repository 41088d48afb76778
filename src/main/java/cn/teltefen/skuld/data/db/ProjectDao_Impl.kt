/*
 * Stores and reads project rows through a Room database, turning each row of the `projects` table
 * into a `ProjectEntity` and back. Every write of a whole entity goes through one shared insert
 * adapter, which binds all ten columns to an INSERT OR REPLACE statement. The suspend queries run
 * once per call on a connection from `performSuspending`. The two `watch` methods return Flows
 * that re-run their query when Room reports a change to `projects`. Each read prepares a
 * statement, resolves column positions by name, steps through the rows and closes the statement in
 * `finally`, so an exception part-way through still releases it.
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
 * Takes the database once at construction and uses it for every query; the class keeps no other
 * mutable state between calls.
 */
internal class ProjectDao_Impl(
  __db: RoomDatabase,
) : ProjectDao {
  /**
   * Every method passes this database to `performSuspending` or `createFlow`, which supply the
   * connection that each statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by every `put` call, so the column list and binding order live
   * in one place.
   */
  private val __insertAdapterOfProjectEntity: EntityInsertAdapter<ProjectEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectEntity = object : EntityInsertAdapter<ProjectEntity>() {
      // The ten placeholders map to bind indices 1 to 10 in `bind` below, in this column order.
      // Adding a column means changing both the list here and the indices there. Because of OR
      // REPLACE, a row that collides on a uniqueness constraint is replaced instead of raising an
      // error.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `projects` (`id`,`seq`,`updatedAt`,`name`,`color`,`groupId`,`viewMode`,`sortKey`,`isInbox`,`archivedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.color)
        // Nullable columns need an explicit `bindNull`, since `bindText` takes a non-null String;
        // `archivedAt` at index 10 is handled the same way.
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        // `viewMode` is an Int in the entity but is written through the 64-bit long binder. The
        // reads narrow it back with `toInt()`.
        statement.bindLong(7, entity.viewMode.toLong())
        statement.bindText(8, entity.sortKey)
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0. The read side
        // treats any nonzero value as true, and `inbox`/`watchInbox` match on `isInbox = 1`.
        val _tmp: Int = if (entity.isInbox) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpArchivedAt: String? = entity.archivedAt
        if (_tmpArchivedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpArchivedAt)
        }
      }
    }
  }

  /**
   * The flags select a writable connection and wrap the insert in a transaction. The adapter binds
   * `row` and runs the statement on that connection.
   */
  public override suspend fun put(row: ProjectEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectEntity.insert(_connection, row)
  }

  /**
   * Looks up one project by id and returns null when no row matches. A read-only connection is
   * used and no transaction is opened.
   */
  public override suspend fun get(id: String): ProjectEntity? {
    val _sql: String = "SELECT * FROM projects WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are 1-based; `id` fills the single `?` in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are located by name because the query uses `SELECT *`. If the table lacks any of
        // these ten columns, the call throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfViewMode: Int = getColumnIndexOrThrow(_stmt, "viewMode")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfIsInbox: Int = getColumnIndexOrThrow(_stmt, "isInbox")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        // Only the first row is stepped to. If the step fails, the method yields null rather than
        // throwing.
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpViewMode: Int
          // Reverses the widening in `bind`: the stored long is narrowed back to the entity's Int.
          _tmpViewMode = _stmt.getLong(_columnIndexOfViewMode).toInt()
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpIsInbox: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInbox).toInt()
          // A stored 1 gives true and 0 gives false. Any other nonzero integer, for example 2,
          // also reads as true.
          _tmpIsInbox = _tmp != 0
          val _tmpArchivedAt: String?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getText(_columnIndexOfArchivedAt)
          }
          // The arguments are positional, so their order must match the `ProjectEntity`
          // constructor parameters. The same call appears in every read method.
          _result = ProjectEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpGroupId,_tmpViewMode,_tmpSortKey,_tmpIsInbox,_tmpArchivedAt)
        } else {
          _result = null
        }
        // The labelled return leaves the lambda with the row or null; the `finally` below still
        // closes the statement.
        return@performSuspending _result
      } finally {
        // Closing here runs on success, on an empty result and on any exception thrown while
        // reading columns.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the list of projects whose `archivedAt` is NULL. Rows are sorted by `sortKey`, and `id`
   * breaks ties so rows with equal keys keep a stable order. `createFlow` observes the `projects`
   * table and re-runs this block after each change to it, emitting a fresh list.
   */
  public override fun watchAll(): Flow<List<ProjectEntity>> {
    val _sql: String = "SELECT * FROM projects WHERE archivedAt IS NULL ORDER BY sortKey, id"
    // The `arrayOf("projects")` argument names the table whose changes trigger a new emission. A
    // query that also read another table would need that table listed here too.
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfViewMode: Int = getColumnIndexOrThrow(_stmt, "viewMode")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfIsInbox: Int = getColumnIndexOrThrow(_stmt, "isInbox")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        // If no row passes the filter, the loop body never runs and an empty list is emitted
        // rather than null.
        val _result: MutableList<ProjectEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one, which ends the
        // loop. One `ProjectEntity` is built per row.
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpViewMode: Int
          _tmpViewMode = _stmt.getLong(_columnIndexOfViewMode).toInt()
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpIsInbox: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInbox).toInt()
          _tmpIsInbox = _tmp != 0
          val _tmpArchivedAt: String?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getText(_columnIndexOfArchivedAt)
          }
          _item = ProjectEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpGroupId,_tmpViewMode,_tmpSortKey,_tmpIsInbox,_tmpArchivedAt)
          _result.add(_item)
        }
        // As the last expression of the lambda, the list is this query's value for the Flow.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every project, archived ones included, in a single read. There is no ORDER BY, so
   * callers must not rely on the order of the list.
   */
  public override suspend fun all(): List<ProjectEntity> {
    val _sql: String = "SELECT * FROM projects"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfViewMode: Int = getColumnIndexOrThrow(_stmt, "viewMode")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfIsInbox: Int = getColumnIndexOrThrow(_stmt, "isInbox")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        // With an empty table the method returns an empty list.
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpViewMode: Int
          _tmpViewMode = _stmt.getLong(_columnIndexOfViewMode).toInt()
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpIsInbox: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInbox).toInt()
          _tmpIsInbox = _tmp != 0
          val _tmpArchivedAt: String?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getText(_columnIndexOfArchivedAt)
          }
          _item = ProjectEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpGroupId,_tmpViewMode,_tmpSortKey,_tmpIsInbox,_tmpArchivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the first row flagged as inbox, or null if none exists. Nothing here stops several rows
   * from having `isInbox = 1`. In that case LIMIT 1 without an ORDER BY leaves it to SQLite which
   * row comes back.
   */
  public override suspend fun inbox(): ProjectEntity? {
    val _sql: String = "SELECT * FROM projects WHERE isInbox = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfViewMode: Int = getColumnIndexOrThrow(_stmt, "viewMode")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfIsInbox: Int = getColumnIndexOrThrow(_stmt, "isInbox")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        // The result stays null when no row has the flag set, for example before any inbox project
        // has been stored.
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpViewMode: Int
          _tmpViewMode = _stmt.getLong(_columnIndexOfViewMode).toInt()
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpIsInbox: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInbox).toInt()
          _tmpIsInbox = _tmp != 0
          val _tmpArchivedAt: String?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getText(_columnIndexOfArchivedAt)
          }
          _result = ProjectEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpGroupId,_tmpViewMode,_tmpSortKey,_tmpIsInbox,_tmpArchivedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of `inbox`: emits the inbox row, or null while none exists, and re-queries after
   * each change to `projects`. Every change to the table triggers a new run, including changes to
   * unrelated rows.
   */
  public override fun watchInbox(): Flow<ProjectEntity?> {
    val _sql: String = "SELECT * FROM projects WHERE isInbox = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfViewMode: Int = getColumnIndexOrThrow(_stmt, "viewMode")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfIsInbox: Int = getColumnIndexOrThrow(_stmt, "isInbox")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        // The result is nullable so the Flow can emit null when the inbox row is deleted or its
        // flag is cleared.
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpViewMode: Int
          _tmpViewMode = _stmt.getLong(_columnIndexOfViewMode).toInt()
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpIsInbox: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInbox).toInt()
          _tmpIsInbox = _tmp != 0
          val _tmpArchivedAt: String?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getText(_columnIndexOfArchivedAt)
          }
          _result = ProjectEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpGroupId,_tmpViewMode,_tmpSortKey,_tmpIsInbox,_tmpArchivedAt)
        } else {
          _result = null
        }
        // The label targets `createFlow` here because this lambda belongs to it, not to
        // `performSuspending`.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the project with the given id on a writable connection inside a transaction. An id
   * that matches no row leaves the table unchanged, and no error is raised.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM projects WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single `step()` executes the DELETE. The result is discarded, so the method does not
        // report how many rows were removed. Any running `watchAll`/`watchInbox` Flows are re-run
        // after the delete.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column here binds directly as text or an integer, so no
     * type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
