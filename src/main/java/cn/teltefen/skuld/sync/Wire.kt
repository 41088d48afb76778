/*
 * Converts local entities to and from the JSON used by sync. encodeFields serializes an entity
 * through the shared SyncJson configuration and drops its `seq` key. decodeRow turns one pulled
 * row into a PulledRow, and tableOf maps an entity to its SyncTable. Both directions use the same
 * SyncJson, so property names match the snake_case keys such as `updated_at` that decodeRow reads
 * directly. A new entity type has to be added to encodeFields, decodeRow and tableOf, or it fails
 * there.
 */
package cn.teltefen.skuld.sync

import cn.teltefen.skuld.data.db.ChecklistItemEntity
import cn.teltefen.skuld.data.db.CompletionEntity
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.ProjectGroupEntity
import cn.teltefen.skuld.data.db.ReminderEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.model.SyncTable
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

const val REASON_STALE = "stale"
const val REASON_FORBIDDEN = "forbidden"

/**
 * The one shared JSON configuration: snake_case naming, unknown keys ignored,
 * defaults encoded and every nullable field encoded as explicit null.
 */
@OptIn(ExperimentalSerializationApi::class)
val SyncJson = Json {
    // Snake case turns a property such as `updatedAt` into `updated_at`, which is the key
    // decodeRow looks up by hand.
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Keys the entity classes lack, such as extra server columns, are dropped instead of failing
    // the decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
    // A cleared nullable field is written as an explicit null rather than left out of the object.
    explicitNulls = true
}

/** Encodes an entity to its wire fields, leaving out `seq`. */
fun encodeFields(entity: Any): JsonObject {
    // Each type uses its own concrete serializer. Any other type throws IllegalStateException
    // through `error`.
    val obj = when (entity) {
        is ProjectGroupEntity -> SyncJson.encodeToJsonElement(ProjectGroupEntity.serializer(), entity)
        is ProjectEntity -> SyncJson.encodeToJsonElement(ProjectEntity.serializer(), entity)
        is TagEntity -> SyncJson.encodeToJsonElement(TagEntity.serializer(), entity)
        is TaskEntity -> SyncJson.encodeToJsonElement(TaskEntity.serializer(), entity)
        is ChecklistItemEntity ->
            SyncJson.encodeToJsonElement(ChecklistItemEntity.serializer(), entity)
        is TaskTagEntity -> SyncJson.encodeToJsonElement(TaskTagEntity.serializer(), entity)
        is CompletionEntity -> SyncJson.encodeToJsonElement(CompletionEntity.serializer(), entity)
        is ReminderEntity -> SyncJson.encodeToJsonElement(ReminderEntity.serializer(), entity)
        else -> error("unknown entity type ${entity::class.java.name}")
    }
    return buildJsonObject {
        // Each listed entity encodes to a JSON object, so the cast holds. Every key except `seq`
        // is copied in its encoded order.
        for ((key, value) in obj as JsonObject) {
            if (key != "seq") put(key, value)
        }
    }
}

/**
 * JsonNull is itself a JsonPrimitive with non-null content, so it is mapped to Kotlin null here. A
 * key set to null then counts as missing.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content

/**
 * A pulled change feed row as a table-tagged row. Returns null when `id` or
 * `updated_at` is missing or null, or when a live row's fields can't be decoded.
 * A non-null `deleted_at` yields a tombstone without decoding the fields.
 */
internal fun decodeRow(table: SyncTable, obj: JsonObject): PulledRow? {
    val id = obj["id"]?.jsonPrimitive?.contentOrNullSafe() ?: return null
    val updatedAt = obj["updated_at"]?.jsonPrimitive?.contentOrNullSafe() ?: return null
    // A missing `deleted_at`, or one set to null, means a live row. Any other value, even an empty
    // string, makes a tombstone.
    val deleted = obj["deleted_at"]?.let { it !is JsonNull } ?: false
    // The tombstone returns before any decoding, so a deleted row still applies even when its
    // fields are unreadable.
    if (deleted) return PulledRow(table, id, updatedAt, deleted = true, entity = null)
    val entity: Any = try {
        // The `when` covers every SyncTable value, so a new table won't compile until it gets a
        // branch here.
        when (table) {
            SyncTable.PROJECT_GROUPS ->
                SyncJson.decodeFromJsonElement(ProjectGroupEntity.serializer(), obj)
            SyncTable.PROJECTS -> SyncJson.decodeFromJsonElement(ProjectEntity.serializer(), obj)
            SyncTable.TASKS -> SyncJson.decodeFromJsonElement(TaskEntity.serializer(), obj)
            SyncTable.CHECKLIST_ITEMS ->
                SyncJson.decodeFromJsonElement(ChecklistItemEntity.serializer(), obj)
            SyncTable.TAGS -> SyncJson.decodeFromJsonElement(TagEntity.serializer(), obj)
            SyncTable.TASK_TAGS -> SyncJson.decodeFromJsonElement(TaskTagEntity.serializer(), obj)
            SyncTable.COMPLETIONS ->
                SyncJson.decodeFromJsonElement(CompletionEntity.serializer(), obj)
            SyncTable.REMINDERS -> SyncJson.decodeFromJsonElement(ReminderEntity.serializer(), obj)
        }
    } catch (e: Exception) {
        // Fields this client can't read: the row is not applied.
        return null
    }
    return PulledRow(table, id, updatedAt, deleted = false, entity = entity)
}

internal fun tableOf(entity: Any): SyncTable = when (entity) {
    is ProjectGroupEntity -> SyncTable.PROJECT_GROUPS
    is ProjectEntity -> SyncTable.PROJECTS
    is TaskEntity -> SyncTable.TASKS
    is ChecklistItemEntity -> SyncTable.CHECKLIST_ITEMS
    is TagEntity -> SyncTable.TAGS
    is TaskTagEntity -> SyncTable.TASK_TAGS
    is CompletionEntity -> SyncTable.COMPLETIONS
    is ReminderEntity -> SyncTable.REMINDERS
    else -> error("unknown entity type ${entity::class.java.name}")
}
