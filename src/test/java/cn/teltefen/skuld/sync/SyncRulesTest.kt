/*
 * Checks the login and sync primitives without any network: PKCE verifier and challenge, folding
 * of queued outbox ops, encoding and decoding of task rows as JSON wire fields, and the SyncClock
 * server offset. The clock test changes SyncClock's process-wide offset and resets it in a finally
 * block, so tests run after it see a zero offset.
 */
package cn.teltefen.skuld.sync

import cn.teltefen.skuld.auth.Pkce
import cn.teltefen.skuld.data.db.OutboxOp
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.SyncTable
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules login and sync rest on. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    @Test fun pkceChallengeIsS256OfVerifier() {
        val p = Pkce.generate()
        // 43 characters from the URL-safe alphabet, with no padding.
        assertTrue(p.verifier.matches(Regex("[A-Za-z0-9_-]{43}")))
        val sha = MessageDigest.getInstance("SHA-256").digest(p.verifier.toByteArray(Charsets.US_ASCII))
        // The challenge must be the unpadded base64url SHA-256 of the verifier's ASCII bytes.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha), p.challenge)
        assertNotEquals(p.verifier, Pkce.generate().verifier)
        // The state value is 22 URL-safe characters.
        assertTrue(Pkce.randomState().matches(Regex("[A-Za-z0-9_-]{22}")))
    }

    @Test fun foldKeepsLatestOpPerRowInFirstOrder() {
        fun op(seq: Long, row: String) = OutboxOp(seq, "tasks", row, "upsert", "t$seq")
        // Row "a" in tasks appears at seq 1 and 3 and folds to seq 3 in the first slot; "a" in
        // tags is a separate row because the key includes the table, so the result is 3, 2, 4.
        val folded = foldOps(listOf(op(1, "a"), op(2, "b"), op(3, "a"), OutboxOp(4, "tags", "a", "delete", "t4")))
        assertEquals(listOf(3L, 2L, 4L), folded.map { it.seq })
    }

    @Test fun wireFieldsRoundTrip() {
        val task = TaskEntity(id = "t1", seq = 9, updatedAt = "2024-05-01T10:00:00.000Z", projectId = "p", title = "Hi", sortKey = "m")
        // The local seq is never sent, fields use snake_case names, and null values go out as
        // explicit JsonNull.
        val fields = encodeFields(task)
        assertFalse("seq" in fields)
        assertEquals(JsonPrimitive("p"), fields["project_id"])
        assertEquals(JsonNull, fields["due_at"])

        // A pulled row also carries seq and deleted_at; decoding it must give back the same
        // entity, seq 9 included.
        val pulled = JsonObject(fields + ("seq" to JsonPrimitive(9)) + ("deleted_at" to JsonNull))
        assertEquals(task, decodeRow(SyncTable.TASKS, pulled)!!.entity)
        // A row with only id, updated_at and deleted_at decodes as a tombstone even though the
        // title is missing.
        val tomb = decodeRow(SyncTable.TASKS, JsonObject(mapOf("id" to JsonPrimitive("t1"),
            "updated_at" to JsonPrimitive("2024-05-02T00:00:00.000Z"), "deleted_at" to JsonPrimitive("2024-05-02T00:00:00.000Z"))))!!
        assertTrue(tomb.deleted)
        // Without updated_at, or without a title on a live row, decodeRow returns null instead of
        // throwing.
        assertNull(decodeRow(SyncTable.TASKS, JsonObject(fields - "updated_at")))
        assertNull(decodeRow(SyncTable.TASKS, JsonObject(fields - "title")))
    }

    @Test fun clockFollowsServerTime() {
        try {
            val ahead = Instant.now().plusSeconds(3600)
            // The offset is in milliseconds; the range allows for the time that passes between
            // format and update.
            val offset = SyncClock.updateFromServer(SyncClock.format(ahead))
            assertTrue(offset in 3_590_000..3_600_000)
            // An unreadable server time keeps the previous offset.
            assertEquals(offset, SyncClock.updateFromServer("not a time"))
            assertTrue(SyncClock.now().isAfter(Instant.now().plusSeconds(3500)))
            assertEquals("2024-05-01T10:00:00.000Z", SyncClock.format(Instant.parse("2024-05-01T10:00:00Z")))
            // Zoned input is normalised to UTC, so +08:00 becomes 02:00Z.
            assertEquals(Instant.parse("2024-05-01T02:00:00Z"), SyncClock.parseOrNull("2024-05-01T10:00:00+08:00"))
            assertNull(SyncClock.parseOrNull("yesterday"))
        } finally {
            // The offset is shared state, so it is restored even when an assertion fails.
            SyncClock.setOffset(0)
        }
    }
}
