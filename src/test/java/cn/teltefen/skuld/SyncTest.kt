/*
 * Exercises the sync engine against the loopback sync server with pages of two rows, so every pull
 * spans several pages. Each test logs in through the UI and then cancels the app scope, so every
 * runOnce call is the test's own. Another device is simulated by posting upserts straight to the
 * server's push endpoint with a token the OIDC server issues. Results are read from the local
 * database, the server's stored rows and the screen. runOnce's result is compared with the number
 * of ops expected to stay queued: 0 after a full push, and 1 when 201 ops exceed one 200-op batch.
 */
package cn.teltefen.skuld

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.sync.PushRequest
import cn.teltefen.skuld.sync.SyncClock
import cn.teltefen.skuld.sync.SyncJson
import cn.teltefen.skuld.sync.SyncWorker
import cn.teltefen.skuld.sync.WireOp
import cn.teltefen.skuld.sync.encodeFields
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val rule = createEmptyComposeRule()
    /** Pages of two rows, so every pull here pages. */
    private val h = AppHarness(pageSize = 2)
    private val repo get() = h.app.repository
    private val today = TaskRepository.View.Smart(TaskRepository.SmartList.TODAY)

    @After fun tearDown() = h.close()

    /** Logs in through the UI, then stops the app's background sync so every cycle is the test's own. */
    private fun login() {
        // Launches only when no activity is running, so a test may start the app before logging
        // in, as the worker test does.
        if (h.controller == null) h.launch()
        h.login(rule)
        h.waitUntil(rule) { rule.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        h.app.appScope.cancel()
        // One manual cycle right after login, so later checks start from a pulled state.
        sync()
    }

    private fun sync() = runBlocking { h.app.sync.runOnce() }

    /**
     * Reads straight from the database; null when the row is absent.
     */
    private fun local(id: String) = runBlocking { h.app.database.tasks().get(id) }

    /**
     * Tests pass at to make the server row newer or older than local edits made now; sortKey and
     * dueAt are fixed.
     */
    private fun task(id: String, title: String, at: Instant = Instant.now()) = TaskEntity(
        id = id, updatedAt = SyncClock.format(at), title = title, sortKey = "m", dueAt = SyncClock.format(Instant.now()),
    )

    /** Pushes rows to the server as another device would, under [token]. */
    private fun pushAs(token: String, vararg rows: TaskEntity) {
        // Each row becomes an upsert op on tasks, carrying its updatedAt and its fields encoded
        // the way the app encodes them.
        val ops = rows.map { WireOp("tasks", it.id, "upsert", it.updatedAt, encodeFields(it)) }
        val body = SyncJson.encodeToString(PushRequest.serializer(), PushRequest(ops))
        val req = Request.Builder().url("${h.server.baseUrl}/api/sync/push")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(req).execute().use { assertTrue(it.isSuccessful) }
    }

    /**
     * A token for u1, the logged-in subject, so the server stores these rows as the same user's.
     */
    private fun otherDevice(vararg rows: TaskEntity) = pushAs(h.oidc.tokenFor("u1", "Alice"), *rows)

    @Test fun createdTaskReachesServer() {
        login()
        val t = runBlocking { repo.createFromInput("Buy milk", today)!! }
        // The sync status badge reading 1 means one op is queued: the create.
        val badge = hasContentDescription("同步状态") and hasText("1")
        h.waitUntil(rule) { rule.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, sync())
        assertEquals("Buy milk", h.server.row("tasks", t.id)!!["title"]!!.jsonPrimitive.content)
        // The badge disappears once nothing is queued.
        h.waitUntil(rule) { rule.onAllNodes(badge).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun pullBringsOtherDeviceRowsAcrossPages() {
        login()
        // Five rows at two per page take three pulls of pages.
        otherDevice(*Array(5) { task("remote-$it", "Remote $it") })
        sync()
        h.waitForText(rule, "Remote 0", substring = true)
        assertEquals((0..4).map { "Remote $it" }, (0..4).map { local("remote-$it")!!.title })
        // After the last page the stored cursor must equal the server's last sequence.
        assertEquals(h.server.lastSeq, runBlocking { h.app.localStore.cursor() })
    }

    @Test fun rejectedPushesYieldToServer() {
        login()
        // Dated an hour ahead, so the local rename below is older than the server's copy.
        otherDevice(task("stale", "Server", Instant.now().plusSeconds(3600)))
        // Stored under u2, so it belongs to another user on the server.
        pushAs(h.oidc.tokenFor("u2", "Bob"), task("theirs", "Bob's"))
        sync()
        runBlocking {
            repo.rename(local("stale")!!, "Mine")
            // Given a row built in memory, so the rename queues an op for id theirs although u2
            // owns it.
            repo.rename(task("theirs", "Mine"), "Mine")
        }
        assertEquals("Mine", local("stale")!!.title)
        sync()
        // Once the push is refused, the local rows yield: the stale edit takes the newer server
        // title, and the row owned by u2 is dropped locally while the server keeps it.
        assertEquals("Server", local("stale")!!.title)
        assertNull(local("theirs"))
        assertEquals("u2", h.server.ownerOf("tasks", "theirs"))
    }

    @Test fun olderPulledRowKeepsPendingLocalEdit() {
        login()
        // Sixty seconds old, so the queued local rename is newer than this server row.
        otherDevice(task("edited", "Old", Instant.now().minusSeconds(60)))
        runBlocking {
            // 200 ops fill one push batch, so the edit below is still queued when the pull runs.
            val filler = repo.createFromInput("filler", today)!!
            repeat(199) { repo.rename(filler, "filler $it") }
            repo.rename(task("edited", "Mine"), "Mine")
        }
        // 1 create plus 200 renames make 201 ops; one batch of 200 goes up, one op stays queued,
        // and the pull in the same cycle must not overwrite that pending edit.
        assertEquals(1, sync())
        assertEquals("Mine", local("edited")!!.title)
        // The second cycle pushes the last op, so the server then holds the local title.
        assertEquals(0, sync())
        assertEquals("Mine", h.server.row("tasks", "edited")!!["title"]!!.jsonPrimitive.content)
    }

    @Test fun expiredTokenShowsInSettingsUntilRefreshed() {
        // Tokens expire at once, so right after login Settings shows the expired-session text.
        h.oidc.idTokenTtlSeconds = 0
        login()
        h.openSettings(rule)
        h.waitForText(rule, "登录已过期，请重新登录")
        h.oidc.idTokenTtlSeconds = 3600
        // With a normal lifetime restored, this cycle must refresh through the refresh_token
        // grant, and the status then reads as synced.
        sync()
        h.waitForText(rule, "已同步")
        assertTrue(h.oidc.grantCount("refresh_token") > 0)
    }

    @Test fun workerSkipsWhenLoggedOutAndRetriesOffline() {
        // Runs every task inline on the calling thread, so the hand-built parameters need no
        // worker threads.
        val direct = Executor { it.run() }
        // The last two arguments throw if the worker ever reports progress or asks to run in the
        // foreground.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, Dispatchers.Default, WorkManagerTaskExecutor(direct), h.app.workManagerConfiguration.workerFactory,
            { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") },
        )
        h.launch()
        // Logged out, the worker returns success.
        assertEquals(Result.success(), runBlocking { SyncWorker(h.app, params).doWork() })
        login()
        h.server.close()
        // With the server stopped, the worker asks for a retry, and Settings must then show the
        // offline status.
        assertEquals(Result.retry(), runBlocking { SyncWorker(h.app, params).doWork() })
        h.openSettings(rule)
        h.waitForText(rule, "离线")
    }
}
