/*
 * Implements ProjectGroupDao on Room's SQLite driver API. Writes go through one prepared INSERT OR
 * REPLACE adapter. Each read prepares a statement, maps columns by name into ProjectGroupEntity
 * and closes the statement in a finally block. Each suspend call runs through performSuspending on
 * the shared RoomDatabase: writes are marked read-write inside a transaction, and reads are marked
 * read-only. watchAll and all run the same ordered query, the first as a Flow that re-queries when
 * project_groups changes and the second once.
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
public class ProjectGroupDao_Impl(
  __db: RoomDatabase,
) : ProjectGroupDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put, so the insert SQL and binding logic are not
   * rebuilt per call.
   */
  private val __insertAdapterOfProjectGroupEntity: EntityInsertAdapter<ProjectGroupEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectGroupEntity = object : EntityInsertAdapter<ProjectGroupEntity>() {
      // OR REPLACE removes any existing row with the same id before inserting, so put acts as an
      // upsert that overwrites every column.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_groups` (`id`,`seq`,`updatedAt`,`name`,`sortKey`) VALUES (?,?,?,?,?)"

      // Placeholders are one-based and follow the column order in createQuery; changing one side
      // without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectGroupEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.sortKey)
      }
    }
  }

  /**
   * The flags mark this work read-write and run it inside a transaction.
   */
  public override suspend fun put(row: ProjectGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectGroupEntity.insert(_connection, row)
  }

  public override suspend fun get(id: String): ProjectGroupEntity? {
    val _sql: String = "SELECT * FROM project_groups WHERE id = ?"
    // Read-only and outside a transaction; the connection is released when the block returns.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name because SELECT * fixes no column order; a missing column
        // throws instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: ProjectGroupEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _result = ProjectGroupEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpSortKey)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun watchAll(): Flow<List<ProjectGroupEntity>> {
    // sortKey alone can tie, so id breaks the tie: groups with sortKey "a" and ids "g2" then "g1"
    // come out as g1, g2.
    val _sql: String = "SELECT * FROM project_groups ORDER BY sortKey, id"
    // The table list tells Room which changes re-run this block, so any write to project_groups
    // makes the Flow emit a fresh list; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("project_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<ProjectGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectGroupEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = ProjectGroupEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpSortKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and ordering as watchAll, but read once instead of observed.
   */
  public override suspend fun all(): List<ProjectGroupEntity> {
    val _sql: String = "SELECT * FROM project_groups ORDER BY sortKey, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<ProjectGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectGroupEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = ProjectGroupEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpSortKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM project_groups WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The step result is ignored, so an id with no row deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
