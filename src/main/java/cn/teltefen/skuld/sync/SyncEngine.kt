package cn.teltefen.skuld.sync

import cn.teltefen.skuld.data.db.OutboxOp
import cn.teltefen.skuld.data.model.SyncTable
import cn.teltefen.skuld.data.repo.LocalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/** Fold buffered writes to ONE latest op per logical row (table + row id).
 *  LinkedHashMap keeps the FIRST key position but overwrites the VALUE, so each
 *  row ends holding its LATEST op, emitted in FIRST-occurrence order. */
fun foldOps(ops: List<OutboxOp>): List<OutboxOp> {
    val latest = LinkedHashMap<String, OutboxOp>()
    // For ops A1, B1, A2 on rows A and B, the result is A2, B1.
    for (op in ops) latest["${op.tableName} ${op.rowId}"] = op
    return latest.values.toList()
}

/**
 * The replication engine. Push the outbox, then page-pull the server change feed until
 * caught up.
 *
 * Details:
 *  - the pull cursor is persisted only after the changes of a page are applied — a crash
 *    re-pulls the page, never skips it;
 *  - the queued ops are deleted from the outbox only after a successful push response;
 *  - a stale rejection applies the server row;
 *  - pulled rows defer to pending outbox ops with `updated_at` >= the pulled one.
 * Runs are serialized by a [Mutex]; [status] exposes Idle/Syncing/Offline/Unauthorized/Error.
 */
class SyncEngine(
    private val store: LocalStore,
    private val api: ApiClient,
    private val scope: CoroutineScope,
) {
    @Volatile private var loopStarted = false

    private val pushBatchSize = 200
    private val minBackoffMs = 1000L
    private val maxBackoffMs = 60_000L
    private val idlePollMs = 30_000L

    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private val lock = Mutex()
    private var backoffMs = minBackoffMs

    /**
     * Start the background sync loop (idempotent): restore the clock offset, run one full
     * cycle right away, then loop. While ops remain queued after a successful cycle the next
     * cycle starts immediately; otherwise it waits [nextDelay].
     */
    fun start() {
        if (loopStarted) return
        loopStarted = true
        scope.launch {
            SyncClock.setOffset(store.clockOffset())
            var pending = runOnce()
            while (true) {
                // Records waiting in the outbox after a successful cycle loop immediately;
                // otherwise wait for the idle poll or the current backoff.
                val delayMs = if (pending > 0 && _status.value.state == SyncState.IDLE) 0L else nextDelay()
                delay(delayMs)
                pending = runOnce()
            }
        }
    }

    /** Kick one cycle immediately. Fire-and-forget. */
    fun syncNow() {
        // Shares the mutex with the loop, so it waits for any running cycle rather than
        // overlapping it.
        scope.launch { runOnce() }
    }

    private fun nextDelay(): Long =
        // Idle polling when caught up, backoff after a failure.
        if (_status.value.state == SyncState.IDLE) idlePollMs else backoffMs

    /** One push+pull cycle. @return outbox ops still queued after the cycle. */
    suspend fun runOnce(): Int = lock.withLock {
        try {
            _status.value = _status.value.copy(state = SyncState.SYNCING)
            push()
            pull()
            // A successful cycle resets the backoff, so it doubles again from 1 s after the next failure.
            backoffMs = minBackoffMs
            // A fresh SyncStatus clears any earlier error message.
            _status.value = SyncStatus(state = SyncState.IDLE, lastSyncedAtMs = System.currentTimeMillis())
        } catch (e: ApiException) {
            when {
                // Backoff is left unchanged here, so the loop retries after the current backoff.
                e.isUnauthorized -> _status.value = _status.value.copy(
                    state = SyncState.UNAUTHORIZED,
                    lastError = "登录已过期",
                )
                e.isNetwork -> {
                    _status.value =
                        _status.value.copy(state = SyncState.OFFLINE, lastError = e.message)
                    bumpBackoff()
                }
                else -> {
                    _status.value =
                        _status.value.copy(state = SyncState.ERROR, lastError = e.message)
                    bumpBackoff()
                }
            }
        } catch (e: Exception) {
            _status.value = _status.value.copy(state = SyncState.ERROR, lastError = e.message)
            bumpBackoff()
        }
        // Counted after success or failure, so start() sees what is still queued either way.
        store.db.outbox().count()
    }

    private fun bumpBackoff() {
        // Doubles per failed cycle and caps at 60 s: 1000, 2000, 4000, 8000, 16000, 32000, then
        // 60000 ms.
        backoffMs = minOf(backoffMs * 2, maxBackoffMs)
    }

    private suspend fun push() {
        val dao = store.db.outbox()
        // At most 200 ops per cycle; any remainder shows up in the count returned by runOnce, and
        // start() then loops with no delay.
        val batch = dao.batch(pushBatchSize)
        if (batch.isEmpty()) return
        val folded = foldOps(batch)
        val req = PushRequest(
            ops = folded.map {
                WireOp(
                    table = it.tableName,
                    id = it.rowId,
                    op = it.op,
                    updatedAt = it.updatedAt,
                    // stored fields are JSON text of the wire object
                    fields = it.fields?.let { f -> SyncJson.decodeFromString(JsonObject.serializer(), f) },
                )
            },
        )
        val resp = api.push(req)
        // Drop everything folded away; the push response is the acknowledgement.
        dao.deleteAll(batch.map { it.seq })
        applyRejections(resp.rejected)
    }

    private suspend fun applyRejections(rejected: List<RejectedOp>) {
        for (r in rejected) {
            // Rejections for table names this client does not know are skipped.
            val table = SyncTable.fromWire(r.table) ?: continue
            when (r.reason) {
                // Local edit was concurrent with a newer server edit: server wins.
                REASON_STALE -> r.server?.let { srv -> decodeRow(table, srv)?.let { applyRow(it) } }
                // The server refused the write: drop the local row.
                REASON_FORBIDDEN -> store.deleteLocal(table, r.id)
                // Other reasons are ignored.
                else -> Unit
            }
        }
    }

    private suspend fun pull() {
        while (true) {
            val since = store.cursor()
            val resp = api.pull(since)
            // Server clock authority: update and persist the client offset.
            store.setClockOffset(SyncClock.updateFromServer(resp.serverTime))
            // Rows are applied in SyncTable.entries order, whatever order the server's map uses.
            for (table in SyncTable.entries) {
                for (item in resp.changes[table.wire].orEmpty()) {
                    decodeRow(table, item)?.let { applyRow(it) }
                }
            }
            store.setCursor(resp.cursor) // persisted only after the page is applied (above)
            // Stop when the server reports no more pages, or when the cursor did not advance, so a
            // page that repeats its own cursor cannot loop forever.
            if (!resp.hasMore || resp.cursor <= since) break
        }
    }

    /**
     * Apply one pulled row. A pending outbox op with an `updated_at` at/after the pulled
     * row's means this change is an echo of our own edit (or superseded by it) — the local
     * op wins and stays queued for the next push.
     */
    private suspend fun applyRow(row: PulledRow) {
        val dao = store.db.outbox()
        val pending = dao.pendingFor(row.table.wire, row.id)
        // Equal timestamps count as the local op's own echo, so the pulled row is skipped and the
        // queued op is pushed later.
        if (pending.any { it.updatedAt >= row.updatedAt }) return
        if (row.deleted) {
            store.deleteLocal(row.table, row.id)
        } else {
            row.entity?.let { store.write(it) }
        }
    }
}
