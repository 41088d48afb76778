@file:JvmName("SkuldDatabaseKt")

package cn.teltefen.skuld.data.db

import androidx.room.withTransaction

/**
 * Empties every table while keeping the schema and database file.
 */
suspend fun SkuldDatabase.resetLocalData() {
    withTransaction {
        clearAllTables()
    }
}
