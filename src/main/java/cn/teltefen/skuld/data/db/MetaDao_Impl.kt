package cn.teltefen.skuld.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MetaDao_Impl(
  __db: RoomDatabase,
) : MetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMetaEntry: EntityInsertAdapter<MetaEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfMetaEntry = object : EntityInsertAdapter<MetaEntry>() {
      // OR REPLACE overwrites the value stored under an existing key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `meta` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MetaEntry) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  /**
   * A write inside a transaction.
   */
  public override suspend fun put(row: MetaEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMetaEntry.insert(_connection, row)
  }

  public override suspend fun `get`(key: String): String? {
    // key is an SQL keyword, hence the backquotes around the column name.
    val _sql: String = "SELECT value FROM meta WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // The query selects one column, so the value is read at index 0.
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          // A key that was never put reads as null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both columns are TEXT, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
