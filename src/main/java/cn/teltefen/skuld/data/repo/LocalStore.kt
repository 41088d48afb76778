/*
 * Keeps the local Room tables and an outbox of sync operations in step. Each upsert or delete
 * through put, putAll or delete changes the row and appends an OutboxOp inside one database
 * transaction, so neither is committed without the other. put first stamps a copy of the entity
 * with SEQ_LOCAL and a fresh updatedAt from SyncClock. It then derives the table, row id and JSON
 * fields from that stamped copy. write and deleteLocal dispatch over the eight replicated types
 * without enqueueing anything, and the meta helpers keep the sync cursor and clock offset as
 * strings.
 */
package cn.teltefen.skuld.data.repo

import androidx.room.withTransaction
import cn.teltefen.skuld.data.db.ChecklistItemEntity
import cn.teltefen.skuld.data.db.CompletionEntity
import cn.teltefen.skuld.data.db.META_CLOCK_OFFSET
import cn.teltefen.skuld.data.db.META_CURSOR
import cn.teltefen.skuld.data.db.MetaEntry
import cn.teltefen.skuld.data.db.OP_DELETE
import cn.teltefen.skuld.data.db.OP_UPSERT
import cn.teltefen.skuld.data.db.OutboxOp
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.ProjectGroupEntity
import cn.teltefen.skuld.data.db.ReminderEntity
import cn.teltefen.skuld.data.db.SEQ_LOCAL
import cn.teltefen.skuld.data.db.SkuldDatabase
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.model.SyncTable
import cn.teltefen.skuld.sync.SyncClock
import cn.teltefen.skuld.sync.encodeFields
import cn.teltefen.skuld.sync.SyncJson
import cn.teltefen.skuld.sync.tableOf
import kotlinx.serialization.json.JsonObject

/**
 * Mutation layer over [SkuldDatabase]: writes local rows and enqueues outbox ops in the
 * same transaction.
 *
 * `updated_at` is stamped from [SyncClock].
 */
class LocalStore(val db: SkuldDatabase) {

    /** Write the stamped [entity] and enqueue an upsert op. Returns the stamped entity. */
    suspend fun <T : Any> put(entity: T): T {
        // Stamping runs before the transaction opens, and every later step reads this same stamped
        // copy, so the stored row and its outbox op carry the same updatedAt.
        val stamped = stamp(entity)
        val table = tableOf(stamped)
        db.withTransaction {
            write(stamped)
            // The fields JSON is encoded from the stamped entity, so it reflects the updatedAt
            // just written rather than the caller's value.
            db.outbox().add(
                OutboxOp(
                    tableName = table.wire,
                    rowId = idOf(stamped),
                    op = OP_UPSERT,
                    updatedAt = updatedAtOf(stamped),
                    fields = SyncJson.encodeToString(JsonObject.serializer(), encodeFields(stamped)),
                ),
            )
        }
        // The cast holds because stamp returns copy() of the same class it was given.
        @Suppress("UNCHECKED_CAST")
        return stamped as T
    }

    /**
     * An empty list returns before any transaction is opened. Each put's own withTransaction joins
     * this outer one, so the whole batch and its ops commit together, or an unknown type rolls all
     * of it back. Each entity still gets its own timestamp, since stamp reads SyncClock once per
     * call.
     */
    suspend fun putAll(entities: List<Any>) {
        if (entities.isEmpty()) return
        db.withTransaction {
            entities.forEach { put(it) }
        }
    }

    /** Delete locally and enqueue a delete op. */
    suspend fun delete(table: SyncTable, id: String) {
        // The timestamp is taken before the transaction. The delete op carries only the id and
        // this time, with no fields, since the row no longer exists.
        val updatedAt = SyncClock.nowIso()
        db.withTransaction {
            deleteLocal(table, id)
            db.outbox().add(
                OutboxOp(
                    tableName = table.wire,
                    rowId = id,
                    op = OP_DELETE,
                    updatedAt = updatedAt,
                ),
            )
        }
    }

    suspend fun write(entity: Any) {
        // Writes the entity exactly as given, with no stamping and no outbox op. Any type outside
        // the eight listed throws IllegalStateException through error().
        when (entity) {
            is ProjectGroupEntity -> db.projectGroups().put(entity)
            is ProjectEntity -> db.projects().put(entity)
            is TagEntity -> db.tags().put(entity)
            is TaskEntity -> db.tasks().put(entity)
            is ChecklistItemEntity -> db.checklistItems().put(entity)
            is TaskTagEntity -> db.taskTags().put(entity)
            is CompletionEntity -> db.completions().put(entity)
            is ReminderEntity -> db.reminders().put(entity)
            else -> error("unknown entity type ${entity.javaClass.name}")
        }
    }

    suspend fun deleteLocal(table: SyncTable, id: String) {
        // Removes only the local row and enqueues nothing; delete is the path that also records an
        // op.
        when (table) {
            SyncTable.PROJECT_GROUPS -> db.projectGroups().delete(id)
            SyncTable.PROJECTS -> db.projects().delete(id)
            SyncTable.TAGS -> db.tags().delete(id)
            SyncTable.TASKS -> db.tasks().delete(id)
            SyncTable.CHECKLIST_ITEMS -> db.checklistItems().delete(id)
            SyncTable.TASK_TAGS -> db.taskTags().delete(id)
            SyncTable.COMPLETIONS -> db.completions().delete(id)
            SyncTable.REMINDERS -> db.reminders().delete(id)
        }
    }

    // ---- sync metadata -----------------------------------------------------------------

    suspend fun cursor(): Long = db.meta().get(META_CURSOR)?.toLongOrNull() ?: 0L

    /**
     * Stored as a decimal string; cursor() parses it back and reads 0 when the entry is missing or
     * not a number.
     */
    suspend fun setCursor(value: Long) {
        db.meta().put(MetaEntry(META_CURSOR, value.toString()))
    }

    /**
     * As with the cursor, a missing or unparsable entry yields 0.
     */
    suspend fun clockOffset(): Long = db.meta().get(META_CLOCK_OFFSET)?.toLongOrNull() ?: 0L

    suspend fun setClockOffset(ms: Long) {
        db.meta().put(MetaEntry(META_CLOCK_OFFSET, ms.toString()))
    }

    // ---- entity helpers (exhaustive over the 8 replicated types) -------------------------

    private fun stamp(entity: Any): Any {
        // Every local write resets seq to SEQ_LOCAL and takes a fresh updatedAt.
        val updatedAt = SyncClock.nowIso()
        // Each branch uses copy() with the same two overrides. For example, a TaskEntity passed in
        // with any seq comes back with seq = SEQ_LOCAL and updatedAt set to the current SyncClock
        // time.
        return when (entity) {
            is ProjectGroupEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is ProjectEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is TagEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is TaskEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is ChecklistItemEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is TaskTagEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is CompletionEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            is ReminderEntity -> entity.copy(seq = SEQ_LOCAL, updatedAt = updatedAt)
            else -> error("unknown entity type ${entity.javaClass.name}")
        }
    }

    /**
     * Supplies the OutboxOp rowId and throws for any type outside the eight handled.
     */
    private fun idOf(entity: Any): String = when (entity) {
        is ProjectGroupEntity -> entity.id
        is ProjectEntity -> entity.id
        is TagEntity -> entity.id
        is TaskEntity -> entity.id
        is ChecklistItemEntity -> entity.id
        is TaskTagEntity -> entity.id
        is CompletionEntity -> entity.id
        is ReminderEntity -> entity.id
        else -> error("unknown entity type ${entity.javaClass.name}")
    }

    /**
     * Reads back the updatedAt that stamp has just set, for use on the outbox op.
     */
    private fun updatedAtOf(entity: Any): String = when (entity) {
        is ProjectGroupEntity -> entity.updatedAt
        is ProjectEntity -> entity.updatedAt
        is TagEntity -> entity.updatedAt
        is TaskEntity -> entity.updatedAt
        is ChecklistItemEntity -> entity.updatedAt
        is TaskTagEntity -> entity.updatedAt
        is CompletionEntity -> entity.updatedAt
        is ReminderEntity -> entity.updatedAt
        else -> error("unknown entity type ${entity.javaClass.name}")
    }
}
