/*
 * Declares the Room database over ten entity tables, with one abstract DAO accessor per table, and
 * hands out a single process-wide instance. get() builds the database lazily with double-checked
 * locking on the companion, so every caller shares one connection. resetLocalData empties every
 * table inside one transaction.
 */
package cn.teltefen.skuld.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction

/**
 * Application-owned local store.
 */
@Database(
    entities = [
        TaskEntity::class,
        ProjectEntity::class,
        ProjectGroupEntity::class,
        TagEntity::class,
        TaskTagEntity::class,
        ChecklistItemEntity::class,
        ReminderEntity::class,
        CompletionEntity::class,
        MetaEntry::class,
        OutboxOp::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * SkuldDatabase_Impl implements each abstract DAO accessor below.
 */
abstract class SkuldDatabase : RoomDatabase() {
    abstract fun tasks(): TaskDao
    abstract fun projects(): ProjectDao
    abstract fun projectGroups(): ProjectGroupDao
    abstract fun tags(): TagDao
    abstract fun taskTags(): TaskTagDao
    abstract fun checklistItems(): ChecklistItemDao
    abstract fun reminders(): ReminderDao
    abstract fun completions(): CompletionDao
    abstract fun meta(): MetaDao
    abstract fun outbox(): OutboxDao

    companion object {
        @Volatile private var instance: SkuldDatabase? = null

        /**
         * The outer null check skips locking once the database is built; the inner check stops two
         * threads that both saw null from building two instances.
         */
        fun get(context: Context): SkuldDatabase = instance ?: synchronized(this) {
            instance ?: Room
                .databaseBuilder(context.applicationContext, SkuldDatabase::class.java, "skuld.db")
                .build()
                .also { instance = it }
        }
    }
}

suspend fun SkuldDatabase.resetLocalData() {
    withTransaction {
        clearAllTables()
    }
}
