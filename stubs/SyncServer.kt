// Sync server stand-in for tests: a small working replacement of the app's sync backend on
// 127.0.0.1 and a free port. It keeps rows per (table, id) with owner, fields, updated_at and
// deleted_at in memory, numbers accepted writes with an increasing seq, answers
// POST /api/sync/push, GET /api/sync/pull?since=N (paged by cursor) and GET /api/me, and accepts
// `Authorization: Bearer <id_token>` when the token's payload has a sub and an unexpired exp.
// The wire format is the one the app's sync/*.kt encodes and decodes (snake_case).
// Compiled with the tests only, never into the app.
package cn.teltefen.skuld.stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Sync server stand-in. Create, [start], point the app's server URL at [baseUrl]; [close] stops it.
 *
 * @param pageSize most rows one pull answers (has_more tells whether more are waiting).
 * @param clock the server's clock, for `server_time` and the token `exp` check.
 */
class SyncServer(
    val pageSize: Int = 500,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {

    init {
        require(pageSize > 0) { "pageSize must be positive" }
    }

    private class Row(
        val table: String,
        val id: String,
        val owner: String,
        var fields: JsonObject,
        var updatedAt: String,
        var deletedAt: String?,
        var seq: Long,
    )

    private val lock = Any()
    private val rows = HashMap<Pair<String, String>, Row>()
    private var lastSeqValue = 0L

    @Volatile
    private var server: LoopbackServer? = null

    /** `http://127.0.0.1:PORT`, the app's server URL (valid after [start]). */
    val baseUrl: String get() = (server ?: error("SyncServer is not started")).baseUrl

    /** The highest seq given so far (0 before any write). */
    val lastSeq: Long get() = synchronized(lock) { lastSeqValue }

    /** Binds 127.0.0.1 on a free port and starts serving; returns this. */
    fun start(): SyncServer {
        synchronized(lock) {
            check(server == null) { "already started" }
            server = LoopbackServer("sync-stand-in", ::handle)
        }
        return this
    }

    override fun close() {
        synchronized(lock) {
            server?.stop()
            server = null
        }
    }

    /** The stored row in pull form (fields + id, seq, updated_at, deleted_at), or null; any owner. */
    fun row(table: String, id: String): JsonObject? =
        synchronized(lock) { rows[table to id]?.let(::wire) }

    /** The sub of the user who owns the stored row, or null when there is none. */
    fun ownerOf(table: String, id: String): String? =
        synchronized(lock) { rows[table to id]?.owner }

    // ---- HTTP ---------------------------------------------------------------------------

    private data class Caller(val sub: String, val claims: JsonObject)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val route = when (path) {
            "/api/sync/push" -> "POST"
            "/api/sync/pull", "/api/me" -> "GET"
            else -> {
                ex.sendJson(404, errorJson("not_found"))
                return
            }
        }
        if (ex.requestMethod != route) {
            ex.sendJson(405, errorJson("method_not_allowed"))
            return
        }
        val caller = authenticate(ex) ?: run {
            ex.sendJson(401, errorJson("unauthorized"))
            return
        }
        when (path) {
            "/api/sync/push" -> push(ex, caller)
            "/api/sync/pull" -> pull(ex, caller)
            "/api/me" -> me(ex, caller)
        }
    }

    /** The caller from a bearer JWT whose payload has a string sub and an exp in the future. */
    private fun authenticate(ex: HttpExchange): Caller? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) return null
        val claims = jwtPayload(header.substring(7).trim()) ?: return null
        val sub = (claims["sub"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (sub.isNullOrBlank()) return null
        val exp = (claims["exp"] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }
            ?.content?.toDoubleOrNull() ?: return null
        if (exp <= clock.instant().epochSecond.toDouble()) return null
        return Caller(sub, claims)
    }

    private fun me(ex: HttpExchange, caller: Caller) {
        fun claim(key: String) = (caller.claims[key] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        val username = claim("preferred_username") ?: caller.sub
        ex.sendJson(200, buildJsonObject {
            put("user_id", caller.sub)
            put("username", username)
            put("display_name", claim("name") ?: username)
            put("email", claim("email") ?: "")
        })
    }

    private fun push(ex: HttpExchange, caller: Caller) {
        val ops = try {
            (Json.parseToJsonElement(ex.readBody()) as? JsonObject)?.get("ops") as? JsonArray
        } catch (_: Exception) {
            null
        }
        if (ops == null) {
            ex.sendJson(400, errorJson("bad_request", "expected {\"ops\": [...]}"))
            return
        }
        val applied = ArrayList<JsonObject>()
        val rejected = ArrayList<JsonObject>()
        synchronized(lock) {
            for (element in ops) {
                val op = element as? JsonObject
                fun text(key: String) = (op?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
                val table = text("table").orEmpty()
                val id = text("id").orEmpty()
                fun reject(reason: String, server: JsonObject? = null) {
                    rejected += buildJsonObject {
                        put("table", table)
                        put("id", id)
                        put("reason", reason)
                        if (server != null) put("server", server)
                    }
                }
                val kind = text("op")
                val updatedAt = text("updated_at")
                val fields = op?.get("fields") as? JsonObject
                if (table !in TABLES || id.isEmpty() || updatedAt.isNullOrEmpty() ||
                    (kind != OP_UPSERT && kind != OP_DELETE) || (kind == OP_UPSERT && fields == null)
                ) {
                    reject(REASON_INVALID)
                    continue
                }
                val existing = rows[table to id]
                if (existing != null && existing.owner != caller.sub) {
                    reject(REASON_FORBIDDEN)
                    continue
                }
                if (existing != null && compareTimestamps(updatedAt, existing.updatedAt) < 0) {
                    reject(REASON_STALE, wire(existing))
                    continue
                }
                val seq = ++lastSeqValue
                val row = existing ?: Row(table, id, caller.sub, JsonObject(emptyMap()), updatedAt, null, seq)
                    .also { rows[table to id] = it }
                row.updatedAt = updatedAt
                row.seq = seq
                if (kind == OP_DELETE) {
                    row.deletedAt = updatedAt
                } else {
                    row.deletedAt = null
                    row.fields = JsonObject(fields!!.filterKeys { it !in ENVELOPE_KEYS })
                }
                applied += buildJsonObject {
                    put("table", table)
                    put("id", id)
                    put("seq", seq)
                }
            }
        }
        ex.sendJson(200, buildJsonObject {
            put("applied", JsonArray(applied))
            put("rejected", JsonArray(rejected))
        })
    }

    private fun pull(ex: HttpExchange, caller: Caller) {
        val sinceText = parseForm(ex.requestURI.rawQuery)["since"]
        val since = if (sinceText.isNullOrEmpty()) 0L else sinceText.toLongOrNull()
        if (since == null) {
            ex.sendJson(400, errorJson("bad_request", "since must be a number"))
            return
        }
        val page: List<JsonObject>
        val tables: List<String>
        val hasMore: Boolean
        val cursor: Long
        synchronized(lock) {
            val newer = rows.values.filter { it.owner == caller.sub && it.seq > since }.sortedBy { it.seq }
            val sent = newer.take(pageSize)
            hasMore = newer.size > sent.size
            cursor = sent.lastOrNull()?.seq ?: since
            page = sent.map(::wire)
            tables = sent.map { it.table }
        }
        val grouped = LinkedHashMap<String, MutableList<JsonObject>>()
        page.forEachIndexed { i, row -> grouped.getOrPut(tables[i]) { ArrayList() }.add(row) }
        ex.sendJson(200, buildJsonObject {
            putJsonObject("changes") {
                for ((table, list) in grouped) putJsonArray(table) { list.forEach { add(it) } }
            }
            put("cursor", cursor)
            put("has_more", hasMore)
            put("server_time", isoUtc(clock.instant()))
        })
    }

    /** A row as pull and stale rejections send it: its fields plus id, seq, updated_at, deleted_at. */
    private fun wire(row: Row): JsonObject = buildJsonObject {
        for ((key, value) in row.fields) put(key, value)
        put("id", row.id)
        put("seq", row.seq)
        put("updated_at", row.updatedAt)
        put("deleted_at", row.deletedAt)
    }

    private companion object {
        const val OP_UPSERT = "upsert"
        const val OP_DELETE = "delete"
        const val REASON_STALE = "stale"
        const val REASON_FORBIDDEN = "forbidden"
        const val REASON_INVALID = "invalid"

        /** Keys the server owns; a client's copies of them in `fields` are not stored. */
        val ENVELOPE_KEYS = setOf("id", "seq", "updated_at", "deleted_at")

        /** The tables the app replicates (its SyncTable wire names). */
        val TABLES = setOf(
            "project_groups", "projects", "tags", "tasks",
            "checklist_items", "task_tags", "completions", "reminders",
        )
    }
}
