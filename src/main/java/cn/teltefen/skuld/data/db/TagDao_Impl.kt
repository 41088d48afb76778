/*
 * Runs the SQL behind the tags table: put upserts a tag, get and byName look one up, watchAll and
 * all list every tag, and delete removes one by id. Reads go through performSuspending as
 * read-only calls outside a transaction, while put and delete run as writes inside one. watchAll
 * instead builds a flow with createFlow on the tags table. Each read finds its seven columns by
 * name and turns a row into a TagEntity, with parentId the only column checked for SQL NULL. put,
 * get and delete all match on id, so once a tag is deleted, get with that id returns null.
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
public class TagDao_Impl(
  __db: RoomDatabase,
) : TagDao {
  /**
   * The database that every query and write runs against; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put call.
   */
  private val __insertAdapterOfTagEntity: EntityInsertAdapter<TagEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTagEntity = object : EntityInsertAdapter<TagEntity>() {
      // OR REPLACE makes put an upsert keyed on id. The seven placeholders are bound by position
      // in this column order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tags` (`id`,`seq`,`updatedAt`,`name`,`color`,`parentId`,`sortKey`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TagEntity) {
        // Positions 1 to 7 must follow the column list in createQuery; moving a bind shifts values
        // into the wrong columns, for example name into color.
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.seq)
        statement.bindText(3, entity.updatedAt)
        statement.bindText(4, entity.name)
        // color is a non-null String on TagEntity, so it is always bound as text and never as
        // NULL.
        statement.bindText(5, entity.color)
        // A top-level tag stores SQL NULL, not an empty string.
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpParentId)
        }
        // sortKey is bound last, at 7, after the nullable parentId at 6.
        statement.bindText(7, entity.sortKey)
      }
    }
  }

  /**
   * A write inside a transaction.
   */
  public override suspend fun put(row: TagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTagEntity.insert(_connection, row)
  }

  /**
   * Runs read-only and outside a transaction; returns the row for id, or null when there is none.
   */
  public override suspend fun get(id: String): TagEntity? {
    val _sql: String = "SELECT * FROM tags WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indexes are looked up by name once per call; getColumnIndexOrThrow throws if the
        // result lacks one of these columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: TagEntity?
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
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          // The arguments are passed in the same order put binds them: id, seq, updatedAt, name,
          // color, parentId, sortKey.
          _result = TagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpParentId,_tmpSortKey)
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
   * The match is exact and case-sensitive. If several tags share the name, the first row SQLite
   * yields is returned.
   */
  public override suspend fun byName(name: String): TagEntity? {
    // Uses the same row mapping as get; only the WHERE column differs.
    val _sql: String = "SELECT * FROM tags WHERE name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: TagEntity?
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
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _result = TagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpParentId,_tmpSortKey)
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
   * Sorted by name, so two tags with the same name come in no fixed order relative to each other;
   * an empty table emits an empty list.
   */
  public override fun watchAll(): Flow<List<TagEntity>> {
    val _sql: String = "SELECT * FROM tags ORDER BY name"
    // Re-runs and emits the whole list each time the tags table is invalidated.
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These lookups run again each time the flow re-queries, since the whole block runs anew.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<TagEntity> = mutableListOf()
        // Every row is mapped as in get and appended, so the list keeps the name order of the
        // query.
        while (_stmt.step()) {
          val _item: TagEntity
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
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = TagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpParentId,_tmpSortKey)
          _result.add(_item)
        }
        // The finished list is the block's result, which the flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so row order is unspecified.
   */
  public override suspend fun all(): List<TagEntity> {
    // Runs read-only and outside a transaction, like get. It returns every tag, top-level and
    // child alike, so a caller that needs an order must sort the list itself.
    val _sql: String = "SELECT * FROM tags"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _result: MutableList<TagEntity> = mutableListOf()
        // One TagEntity is built per row; an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: TagEntity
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
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          _item = TagEntity(_tmpId,_tmpSeq,_tmpUpdatedAt,_tmpName,_tmpColor,_tmpParentId,_tmpSortKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction, like put.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM tags WHERE id = ?"
    // Deleting an id with no row changes nothing and raises no error.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step runs the delete; the WHERE clause matches only the rows whose id equals the
        // argument.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to TEXT or INTEGER.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
