/*
 * Runs the SQL behind the outbox queue: add appends an op, batch and pendingFor read ops back in
 * seq order, deleteAll drops ops by seq, and count and watchCount report the queue size. Every
 * suspend method passes its work to performSuspending with read-only and in-transaction flags.
 * Each one prepares one statement, binds its arguments by 1-based position and closes the
 * statement in a finally block. Because seq grows with each insert, a caller can read a batch,
 * push it, then pass those seqs to deleteAll. Only the ops it handled leave the queue, and ops
 * added in the meantime stay.
 */
package cn.teltefen.skuld.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  /**
   * The database that every method runs against; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every add call, so the insert SQL is fixed for each instance.
   */
  private val __insertAdapterOfOutboxOp: EntityInsertAdapter<OutboxOp>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxOp = object : EntityInsertAdapter<OutboxOp>() {
      // seq is autoincrement: nullif turns the default 0 into NULL, so SQLite assigns the next
      // seq. A plain insert (ABORT) never replaces a queued op.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox` (`seq`,`tableName`,`rowId`,`op`,`updatedAt`,`fields`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxOp) {
        // With the default seq 0 this binds 0, which nullif turns into NULL. A nonzero seq such as
        // 7 is kept, and if 7 is already queued the insert aborts with an error.
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.tableName)
        statement.bindText(3, entity.rowId)
        statement.bindText(4, entity.op)
        statement.bindText(5, entity.updatedAt)
        // A delete op has no fields and stores SQL NULL.
        val _tmpFields: String? = entity.fields
        if (_tmpFields == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFields)
        }
      }
    }
  }

  /**
   * A write inside a transaction; it joins the caller's transaction when there is one.
   */
  public override suspend fun add(op: OutboxOp): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxOp.insert(_connection, op)
  }

  /**
   * Runs read-only and outside a transaction. With seqs 3, 5 and 9 queued and limit 2, the result
   * is the ops for 3 and 5; limit 0 gives an empty list.
   */
  public override suspend fun batch(limit: Int): List<OutboxOp> {
    val _sql: String = "SELECT * FROM outbox ORDER BY seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name once per call, before the loop; a missing column throws
        // before any row is read.
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfTableName: Int = getColumnIndexOrThrow(_stmt, "tableName")
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfFields: Int = getColumnIndexOrThrow(_stmt, "fields")
        val _result: MutableList<OutboxOp> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so an empty outbox
        // yields an empty list.
        while (_stmt.step()) {
          val _item: OutboxOp
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpTableName: String
          _tmpTableName = _stmt.getText(_columnIndexOfTableName)
          val _tmpRowId: String
          _tmpRowId = _stmt.getText(_columnIndexOfRowId)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpFields: String?
          if (_stmt.isNull(_columnIndexOfFields)) {
            _tmpFields = null
          } else {
            _tmpFields = _stmt.getText(_columnIndexOfFields)
          }
          _item = OutboxOp(_tmpSeq,_tmpTableName,_tmpRowId,_tmpOp,_tmpUpdatedAt,_tmpFields)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders follows the list size: seqs
   * [3, 5] give DELETE FROM outbox WHERE seq IN (?,?).
   */
  public override suspend fun deleteAll(seqs: List<Long>) {
    // One placeholder per seq: the values are bound below, never written into the SQL text.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM outbox WHERE seq IN (")
    val _inputSize: Int = seqs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs as a write inside a transaction, like add.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The nth seq binds the nth placeholder. A seq with no queued op matches nothing and is
        // skipped without error.
        for (_item: Long in seqs) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the delete; DELETE returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The table binds to the first placeholder and rowId to the second, in the order the SQL uses
   * them. The WHERE pair matches the (tableName, rowId) index on the outbox entity.
   */
  public override suspend fun pendingFor(table: String, rowId: String): List<OutboxOp> {
    val _sql: String = "SELECT * FROM outbox WHERE tableName = ? AND rowId = ? ORDER BY seq"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, table)
        _argIndex = 2
        _stmt.bindText(_argIndex, rowId)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfTableName: Int = getColumnIndexOrThrow(_stmt, "tableName")
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfFields: Int = getColumnIndexOrThrow(_stmt, "fields")
        val _result: MutableList<OutboxOp> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxOp
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpTableName: String
          _tmpTableName = _stmt.getText(_columnIndexOfTableName)
          val _tmpRowId: String
          _tmpRowId = _stmt.getText(_columnIndexOfRowId)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpFields: String?
          if (_stmt.isNull(_columnIndexOfFields)) {
            _tmpFields = null
          } else {
            _tmpFields = _stmt.getText(_columnIndexOfFields)
          }
          _item = OutboxOp(_tmpSeq,_tmpTableName,_tmpRowId,_tmpOp,_tmpUpdatedAt,_tmpFields)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns exactly one row even on an empty table, so step succeeds and an empty outbox
   * reads 0 from that row. The else branch only covers a statement that yields no row.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike count, this is not suspend and does no work until the flow is collected; the block
   * below then produces each emitted value.
   */
  public override fun watchCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    // Re-runs and emits the count each time the outbox table is invalidated.
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is TEXT or INTEGER, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
